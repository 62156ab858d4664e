package com.synedex.midi

/**
 * The state of the MIDI input.
 */
enum class MidiConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED,
}
