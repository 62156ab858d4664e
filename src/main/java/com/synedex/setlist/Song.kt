/*
 * Holds one song's pad, transpose, tempo and backing-track settings, checks the pad numbers when
 * the song is created, and builds a display line from whichever of key, BPM and transpose are set.
 */
package com.synedex.setlist

data class Song(
    val name: String,
    val bankId: Long?,
    val mainPad: Int = 0,
    val secondPad: Int = -1,
    val transpose: Int = 0,
    val master: Float? = null,
    val bpm: Float? = null,
    val key: String = "",
    val notes: String = "",
    val trackFile: String? = null,          // backing track na SD
    val trackStart: TrackStart = TrackStart.Manual,
    val trackLevelDb: Float = 0f           // nível do track em dB
) {
    init {
        require(mainPad in 0..15) { "main pad out of range" }
        // A secondPad of -1 passes this check, while mainPad must always name one of the 16 pads
        // 0..15.
        require(secondPad in -1..15) { "second pad out of range" }
    }

    /**
     * A second pad equal to mainPad counts as none, e.g. mainPad 3 with secondPad 3 gives false.
     */
    val hasSecond: Boolean get() = secondPad >= 0 && secondPad != mainPad

    /** Linha de detalhes pra exibir na UI: "Tom A - 100 BPM - +2". */
    val details: String
        get() = listOfNotNull(
            key.takeIf { it.isNotBlank() }?.let { "Tom $it" },
            bpm?.let { "${it.toInt()} BPM" },
            transpose.takeIf { it != 0 }?.let { transposeLabel(it) }
        ).joinToString(" - ")

    companion object {
        /** Limite de transposição: ±24 semitons (±2 oitavas). */
        const val MAX_TRANSPOSE = 24

        fun transposeLabel(semitones: Int): String = when {
            semitones == 0 -> "0"
            // Whole octaves print in octaves, e.g. -24 gives "-2 oit"; Kotlin's % keeps the sign,
            // so negative multiples of 12 also land here.
            semitones % 12 == 0 -> {
                val oct = semitones / 12
                "%+d oit".format(oct)   // "+1 oit", "-2 oit"
            }
            else -> "%+d".format(semitones)
        }
    }
}
