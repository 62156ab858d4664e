/*
 * Holds a MIDI polyphony limit and receive channel, defaulting to 64 and -1.
 */
package com.synedex.audio

data class MidiSettings(
    val polyphony: Int = 64,
    val receiveChannel: Int = -1,
)
