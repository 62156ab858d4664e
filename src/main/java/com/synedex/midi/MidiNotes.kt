package com.synedex.midi

/** Nomes mnemonicos para notas MIDI e controladores conhecidos. */
object MidiNotes {
    private val NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    /** Nota MIDI em notacao cientifica (C4 = 60). Fora de 0..127 retorna "-". */
    fun name(note: Int): String {
        if (note !in 0..127) return "-"
        // The octave is note / 12 - 1, so 60 gives "C4" and 0 gives "C-1".
        return NAMES[note % 12] + (note / 12 - 1)
    }

    /**
     * Unlisted controllers return "" so the monitor line just omits the name.
     */
    fun controllerName(cc: Int): String = when (cc) {
        1 -> "(Modulation)"
        7 -> "(Volume)"
        10 -> "(Pan)"
        11 -> "(Expression)"
        64 -> "(Sustain)"
        66 -> "(Sostenuto)"
        67 -> "(Soft)"
        120 -> "(All Sound Off)"
        121 -> "(Reset Controllers)"
        123 -> "(All Notes Off)"
        else -> ""
    }
}
