package com.synedex.ui.stage

import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.PartConfig

/** Applies the preset to the part; calls [onChosen] only if the part had no sound before. */
internal class PresetSelectAction(
    private val vm: StageViewModel,
    private val part: Int,
    private val current: String,
    private val preset: SoundFontPreset,
    private val config: PartConfig,
    private val onChosen: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        vm.setPartSound(part, current, preset)
        // hasSound is read after setPartSound runs, from the config captured when this action was
        // built.
        if (!config.hasSound) {
            onChosen()
        }
    }
}
