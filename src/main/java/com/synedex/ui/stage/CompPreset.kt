package com.synedex.ui.stage

import com.synedex.stage.PartConfig

/** Presets de compresión para cada parte (ataque, release, ratio, threshold, makeup). */
private enum class CompPreset(
    val label: String,
    val threshold: Float,
    val ratio: Float,
    val attack: Float,
    val release: Float,
    val makeup: Float
) {
    /**
     * Arguments follow the constructor: threshold, ratio, attack, release, makeup, not the class
     * comment's order.
     */
    Light("Leve", -18f, 2f, 20f, 200f, 2f),
    Medium("Medio", -22f, 4f, 10f, 150f, 4f),
    Strong("Forte", -28f, 8f, 3f, 100f, 7f);

    /**
     * Overwrites all five comp fields and keeps the rest; any later tweak makes matches false.
     */
    fun apply(p: PartConfig): PartConfig =
        p.copy(
            compThreshold = threshold,
            compRatio = ratio,
            compAttack = attack,
            compRelease = release,
            compMakeup = makeup
        )

    /** true si todos los valores de `p` coinciden con este preset (comparación exacta). */
    fun matches(p: PartConfig): Boolean =
        p.compThreshold == threshold && p.compRatio == ratio && p.compAttack == attack &&
            p.compRelease == release && p.compMakeup == makeup
}
