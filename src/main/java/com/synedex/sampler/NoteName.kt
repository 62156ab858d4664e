package com.synedex.sampler

import com.synedex.stage.NoteNames

/**
 * MIDI-number to note-name conversion; delegates to NoteNames.of.
 */
internal object NoteName {
    /**
     * Passes n to NoteNames.of unchanged, with no range check.
     */
    fun of(n: Int): String = NoteNames.of(n)
}
