package com.synedex.stage

/**
 * Volume-fader curve: the sliders give a fader "position" 0..1, and the real gain
 * is `(pos / UNITY)^3`, which puts 0 dB (unity) at 80% travel (100% is about +6 dB).
 */
object Fader {
    const val UNITY = 0.8f
    /**
     * Position 0.8 gives gain 1 (0 dB); position 0.4 gives 0.125, about -18 dB.
     */
    fun toGain(position: Float): Float =
        Math.pow((position.coerceIn(0f, 1f) / UNITY).toDouble(), 3.0).toFloat()
    /**
     * Inverse of toGain. Gains above about 1.95 clamp to full travel.
     */
    fun fromGain(gain: Float): Float =
        if (gain <= 0f) 0f else (Math.cbrt(gain.toDouble()).toFloat() * UNITY).coerceIn(0f, 1f)
    fun toDb(position: Float): Float = toGain(position).let {
        if (it <= 0f) Float.NEGATIVE_INFINITY else 20f * Math.log10(it.toDouble()).toFloat()
    }
    /** Signed dB text for the position; "-inf" at silence, "0 dB" near unity. */
    fun label(position: Float): String {
        val db = toDb(position)
        if (db == Float.NEGATIVE_INFINITY) return "-inf"
        // This band shows as unity so "%+.1f" never prints "+0.0" or "-0.0".
        if (db > -0.05f && db < 0.05f) return "0 dB"
        return "%+.1f dB".format(db)
    }
}
