package com.synedex.midi

/**
 * The controller values kept for one MIDI channel.
 *
 * Defaults: volume 100, expression 127, pan 64 (center), everything else 0 or off.
 */
data class MidiChannelState(
    val sustain: Boolean = false,
    val pitchBend: Int = 0,
    val modulation: Int = 0,
    val volume: Int = 100,
    val expression: Int = 127,
    val pan: Int = 64,
    val pressure: Int = 0,
    val program: Int = 0,
)
