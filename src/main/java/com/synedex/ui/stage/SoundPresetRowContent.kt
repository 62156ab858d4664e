package com.synedex.ui.stage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.PartConfig

class SoundPresetRowContent(
    private val items: List<SoundFontPreset>,
    private val config: PartConfig,
    private val current: String,
    private val vm: StageViewModel,
    private val part: Int,
    private val onChosen: () -> Unit,
) {

    /**
     * index must be within items, or the lookup throws.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val preset = items[index]
        // A preset is selected when the part uses this sound font, bank and program.
        val selected = config.soundFont == current &&
            config.bank == preset.bank &&
            config.program == preset.program
        val onClick: () -> Unit = remember(vm, part, current, preset, config, onChosen) {
            // The click action is remembered, so a row reuses it until vm, part, current, preset,
            // config or onChosen changes.
            PresetSelectAction(vm, part, current, preset, config, onChosen)
        }
        PresetRow(preset, selected, onClick)
    }
}
