package com.synedex.midi

/**
 * Formato do vetor de telemetria trocado entre o nativo e a UI.
 */
object MidiStatsLayout {
    /** Cabecalho: eventsProcessed, notesOn, activeVoices, peakVoices, stolenVoices,
     * polyphonyLimit, receiveChannel, lastNote, lastVelocity, activityMask, panics,
     * openSources, packetsRead, reservado x3. */
    const val HEADER_COUNT = 16

    /** Por canal: active, vol7, expression, pan, modulation, sustain, pitchBend, program. */
    const val CHANNEL_FIELDS = 8

    /**
     * 16 + 16 * 8 = 144 longs, the minimum MidiSnapshot.decode requires.
     */
    const val LONG_COUNT = HEADER_COUNT + 16 * CHANNEL_FIELDS
}
