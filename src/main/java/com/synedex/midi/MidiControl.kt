package com.synedex.midi

import com.synedex.stage.NoteNames

/**
 * One learned MIDI control: a controller ([CC]) or a note ([NOTE]).
 *
 * Channel 0..15 scopes the control to that MIDI channel; -1 accepts it on any
 * channel.
 *
 * Captures pack into a Long as kind<<16 | channel<<8 | number.
 */
data class MidiControl(val kind: Int, val channel: Int, val number: Int) {

    companion object {
        const val CC = 1
        const val NOTE = 2

        /** Rebuilds a learned control from a captured packed event, or null when
         *  the kind is neither [CC] nor [NOTE]. */
        fun fromCapture(v: Long): MidiControl? {
            val kind = ((v shr 16) and 0xFF).toInt()
            if (kind != CC && kind != NOTE) return null
            // The masks keep channel in 0..15 and number in 0..127, so a capture never yields
            // channel -1.
            return MidiControl(kind, ((v shr 8) and 0xF).toInt(), (v and 0x7F).toInt())
        }

        /** Rebuilds one from its persisted string form, or null when mangled. */
        fun parse(s: String): MidiControl? {
            val p = s.split(',').mapNotNull { it.trim().toIntOrNull() }
            // CC..NOTE is 1..2, and -1 until 16 allows the any-channel value plus 0..15.
            if (p.size != 3 || p[0] !in CC..NOTE ||
                p[1] !in -1 until 16 || p[2] !in 0..127
            ) return null
            return MidiControl(p[0], p[1], p[2])
        }
    }

    /** Persisted form: "kind,channel,number". */
    fun serialize(): String = "$kind,$channel,$number"

    /** Packed form: kind, channel + 1 and number in one Int. */
    fun pack(): Int =
        (kind shl 16) or ((channel + 1) shl 8) or (number and 0x7F)

    /**
     * Channels print one-based, so channel 0 shows as "canal 1".
     */
    val label: String
        get() = (if (kind == CC) "CC $number" else "Nota ${NoteNames.of(number)}") +
                if (channel < 0) " (qualquer canal)" else " (canal ${channel + 1})"
}
