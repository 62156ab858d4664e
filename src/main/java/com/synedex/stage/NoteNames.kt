package com.synedex.stage

import com.synedex.midi.MidiNotes

/**
 * Note names in scientific notation (C4 = 60); the one implementation is MidiNotes.name.
 */
object NoteNames {
    fun of(note: Int): String = MidiNotes.name(note)
}
