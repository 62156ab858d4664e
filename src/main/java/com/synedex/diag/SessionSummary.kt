/*
 * Condenses one session's log lines into a single summary value. SessionSummary.of walks the lines
 * once, counting levels and tags and keeping peaks and minimums read from SOAK/STAT key-value
 * fields. durationMs and clean are recomputed from the stored fields on each read.
 */
package com.synedex.diag

/**
 * Résumé d'une session, en pur Kotlin (0 Android).
 *
 *  - [SessionSummary.of] synthétise les lignes du log de la session.
 */
data class SessionSummary(
    val startMs: Long,
    val endMs: Long,
    val xruns: Long,
    val restarts: Int,
    val crashes: Int,
    val midiDisconnects: Int,
    val maxCpuPercent: Int,
    val maxTemperatureC: Float?,
    val minBatteryPercent: Int?,
    val maxRssMb: Int,
    val songs: Int,
    val warnings: Int,
    val errors: Int,
) {
    /**
     * Clamped so that a last timestamp earlier than the first gives 0 rather than a negative
     * duration.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0L)

    /** `true` = rien à signaler. */
    val clean: Boolean get() = xruns == 0L && restarts == 0 && crashes == 0 && errors == 0

    companion object {
        fun of(lines: List<LogLine>): SessionSummary? {
            if (lines.isEmpty()) return null
            var maxCpu = 0
            // Temperature and battery stay null when no SOAK/STAT line carries a parsable value,
            // while CPU and RSS fall back to 0.
            var maxTemp: Float? = null
            var minBat: Int? = null
            var maxRss = 0
            var errors = 0
            var warnings = 0
            var restarts = 0
            var crashes = 0
            var midiDisconnects = 0
            var songs = 0
            var xruns = 0L
            for (line in lines) {
                when (line.level) {
                    'E' -> errors++
                    'W' -> warnings++
                }
                // EXIT counts as a crash only when it is not at level 'I'. XRUN adds its "n"
                // field, or 1 when that field is missing or not numeric.
                when (line.tag) {
                    "MIDI_OFF" -> midiDisconnects++
                    "EXIT" -> if (line.level != 'I') crashes++
                    "CRASH" -> crashes++
                    "SONG" -> songs++
                    "XRUN" -> xruns += (line.values()["n"]?.toLongOrNull() ?: 1L)
                    "RESTART" -> restarts++
                    "SOAK", "STAT" -> {
                        val v = line.values()
                        v["cpuPeak"]?.toIntOrNull()?.let { maxCpu = maxOf(maxCpu, it) }
                        // The first reading seeds the maximum through ?: it. For example, 41.5
                        // then 39.0 leaves 41.5.
                        v["temp"]?.toFloatOrNull()?.let { maxTemp = maxOf(maxTemp ?: it, it) }
                        // Negative battery values are skipped, so bat=-1 leaves minBat unchanged.
                        v["bat"]?.toIntOrNull()?.takeIf { it >= 0 }
                            ?.let { minBat = minOf(minBat ?: it, it) }
                        v["rssMb"]?.toIntOrNull()?.let { maxRss = maxOf(maxRss, it) }
                    }
                }
            }
            // Start and end are taken from the first and last lines, which assumes the list is in
            // time order.
            return SessionSummary(
                startMs = lines.first().timeMs,
                endMs = lines.last().timeMs,
                xruns = xruns,
                restarts = restarts,
                crashes = crashes,
                midiDisconnects = midiDisconnects,
                maxCpuPercent = maxCpu,
                maxTemperatureC = maxTemp,
                minBatteryPercent = minBat,
                maxRssMb = maxRss,
                songs = songs,
                warnings = warnings,
                errors = errors,
            )
        }

        /** `123000` → `2min03`. */
        fun durationLabel(ms: Long): String {
            val s = ms / 1000
            // Past an hour, seconds are dropped: 3_725_000 ms gives s=3725 and the label "1h02".
            return if (s >= 3600) "%dh%02d".format(s / 3600, (s % 3600) / 60)
            else "%dmin%02d".format(s / 60, s % 60)
        }
    }
}
