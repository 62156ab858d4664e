package com.synedex.stage

/**
 * Master-delay settings. Time is measured in milliseconds (20–2000); it can be
 * set from a tempo, by tap-tempo, or in raw ms. The FX intensity lives in `level`.
 */
data class DelaySettings(
    val level: Float = 0.35f,
    val timeMs: Float = 375f,
    val feedback: Float = 0.30f,
    val tone: Float = 0.5f,
    val pingPong: Boolean = false,
) {
    companion object {
        const val MIN_MS = 20f
        const val MAX_MS = 2000f
        const val MAX_FEEDBACK = 0.9f

        /** Delay time of a "1 beat", in ms, for the song's BPM (quarter note). */
        fun msForTempo(bpm: Float, fraction: Float = 1f): Float =
            (60_000f / bpm.coerceIn(20f, 300f) * fraction).coerceIn(MIN_MS, MAX_MS)

        /**
         * Average interval between the last 5 [taps] (timestamps in ms), clamped
         * to the delay's range. Taps before the last gap longer than 2 s are
         * discarded. Null if fewer than 2 taps remain.
         */
        fun tapInterval(taps: List<Long>): Float? {
            // Only the last 5 taps count, so at most 4 gaps are averaged.
            val recent = taps.takeLast(5)
            // Sequence of consecutive gaps; only the one >2s separates a session.
            val session = if (recent.size < 2) 0 else {
                // The session starts at the tap after the last gap over 2 s. For example, taps 0,
                // 500, 3000, 3500 keep 3000 and 3500.
                recent.indices.drop(1).lastOrNull { recent[it] - recent[it - 1] > 2000 }
            }?.let { recent.drop(it) } ?: recent
            if (session.size < 2) return null
            // Span over gap count: 4 taps spread over 1500 ms average 500 ms.
            val avg = (session.last() - session.first()).toFloat() / (session.size - 1)
            return avg.coerceIn(MIN_MS, MAX_MS)
        }
    }
}
