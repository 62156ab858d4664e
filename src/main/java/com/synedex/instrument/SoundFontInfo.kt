/*
 * Summarizes the current SoundFont as parsed from one tab-separated line; parse falls back to
 * NONE, whose empty path makes isLoaded false.
 */
package com.synedex.instrument

/** Resumo do SoundFont atual (ticket, loadMillis, sampleRate, path, name). */
data class SoundFontInfo(
    val ticket: Long,
    val loadMillis: Long,
    val sampleRate: Int,
    val path: String,
    val name: String
) {
    val isLoaded: Boolean get() = path.isNotEmpty()

    companion object {
        val NONE = SoundFontInfo(0, 0, 0, "", "")

        fun parse(line: String): SoundFontInfo {
            // limit = 5 keeps any tab inside the name in the last field, and unreadable numbers
            // become 0 instead of failing.
            val parts = line.split('\t', limit = 5)
            if (parts.size < 5) return NONE
            return SoundFontInfo(
                ticket = parts[0].toLongOrNull() ?: 0,
                loadMillis = parts[1].toLongOrNull() ?: 0,
                sampleRate = parts[2].toIntOrNull() ?: 0,
                path = parts[3],
                name = parts[4]
            )
        }
    }
}
