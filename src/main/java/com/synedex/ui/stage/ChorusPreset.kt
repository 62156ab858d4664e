package com.synedex.ui.stage

import com.synedex.stage.PartConfig

/** Presets de chorus para cada parte. */
private enum class ChorusPreset(val label: String, val mix: Float, val rate: Float, val depth: Float) {
    Subtle("Suave", 0.3f, 0.5f, 0.35f),
    Classic("Classico", 0.5f, 0.8f, 0.5f),
    Wide("Largo", 0.6f, 0.35f, 0.8f),
    Vibrato("Rotativo", 0.7f, 4.0f, 0.40f);

    /**
     * Only the three chorus fields change, so matches holds for the result because the same floats
     * are stored.
     */
    fun apply(p: PartConfig): PartConfig =
        p.copy(chorusMix = mix, chorusRate = rate, chorusDepth = depth)

    /** Compara exacto los tres floats con los del preset. */
    fun matches(p: PartConfig): Boolean =
        p.chorusMix == mix && p.chorusRate == rate && p.chorusDepth == depth
}
