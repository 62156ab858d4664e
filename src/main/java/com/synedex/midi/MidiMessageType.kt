/*
 * Names the seven MIDI channel-voice message kinds plus system reset.
 */
package com.synedex.midi

/**
 * MIDI message family.
 */
enum class MidiMessageType {
    NOTE_OFF,
    NOTE_ON,
    POLY_PRESSURE,
    CONTROL_CHANGE,
    PROGRAM_CHANGE,
    CHANNEL_PRESSURE,
    PITCH_BEND,
    SYSTEM_RESET,
}
