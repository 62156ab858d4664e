package com.synedex.stage

/**
 * Metronome tempo, meter, click level and count-in length.
 */
data class MetronomeSettings(
    val bpm: Float = 120f,
    val meter: Meter = Meter.FourFour,
    val level: Float = 0.6f,
    val countInBars: Int = 1,
) {
    /** Clamped to their safe ranges, BPM rounded to the nearest 0.5. */
    fun sanitized(): MetronomeSettings =
        copy(
            bpm = bpm.roundToHalf().coerceIn(MIN_BPM, MAX_BPM),
            level = level.coerceIn(0f, 1f),
            countInBars = countInBars.coerceIn(1, 2),
        )

    companion object {
        const val MIN_BPM = 30f
        const val MAX_BPM = 300f

        // Math.rint rounds ties to even, so 120.25 gives 120.0 but 120.75 gives 121.0.
        private fun Float.roundToHalf(): Float = (this * 2f).let { Math.rint(it.toDouble()).toFloat() / 2f }

        /** Tap tempo: interval from [DelaySettings.tapInterval] → BPM, clamped to [MIN_BPM]..[MAX_BPM].
         *  Null when no interval is available. */
        fun tapBpm(taps: List<Long>): Float? {
            // Returns null whenever tapInterval has no interval.
            val interval = DelaySettings.tapInterval(taps) ?: return null
            // The interval is in milliseconds, so 500 gives 120 BPM; 100 would give 600, clamped
            // to 300.
            return (60_000f / interval).coerceIn(MIN_BPM, MAX_BPM)
        }
    }
}
