package com.synedex.ui.setlist

/** Niveau de batterie + capteurs thermiques (avec dégradation : pas de capteur → null). */
data class BatteryInfo(
    val percent: Int,
    val charging: Boolean,
    val temperatureC: Float?     // null si capteur indispo
) {
    /** Vrai si batterie faible (< 16 %) et pas en charge. */
    val low: Boolean get() = percent in 0..15 && !charging

    /** Vrai si la température du téléphone dépasse le seuil "chaud" (≥ 42 °C). */
    val hot: Boolean get() = (temperatureC ?: 0f) >= 42f
}
