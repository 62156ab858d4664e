package com.synedex.midi

/**
 * Estado do motor MIDI no formato exposto ao Compose, decodificado do vetor primitivo lido do
 * nativo.
 */
data class MidiSnapshot(
    val eventsProcessed: Long = 0L,
    val notesOn: Long = 0L,
    val activeVoices: Int = 0,
    val peakVoices: Int = 0,
    val stolenVoices: Long = 0L,
    /** Limite global de vozes. */
    val polyphonyLimit: Int = 64,
    /** Canal de recepcao (0-15), ou -1. */
    val receiveChannel: Int = -1,
    val lastNote: Int = -1,
    val lastVelocity: Int = 0,
    val activityMask: Int = 0,
    val panics: Long = 0L,
    val openSources: Int = 0,
    val packetsRead: Long = 0L,
    val channels: List<MidiChannelState> = List(16) { MidiChannelState() },
) {
    companion object {
        /**
         * One shared instance holding every default, including 16 default channel states.
         */
        val EMPTY = MidiSnapshot()

        /** Decodifica o LongArray de telemetria (formato em [MidiStatsLayout]). */
        fun decode(longs: LongArray): MidiSnapshot {
            // Longer arrays are accepted and only the first LONG_COUNT longs are read. Shorter
            // ones throw IllegalArgumentException.
            require(longs.size >= MidiStatsLayout.LONG_COUNT)
            val channels = ArrayList<MidiChannelState>(16)
            for (ch in 0 until 16) {
                // Channel blocks follow the 16-long header, so channel 2 starts at 16 + 2 * 8 =
                // 32.
                val base = MidiStatsLayout.HEADER_COUNT + ch * MidiStatsLayout.CHANNEL_FIELDS
                // Offsets 0-7 must match the per-channel order documented in MidiStatsLayout.
                // Offset 0 (active) is not kept; any nonzero sustain counts as held.
                channels.add(
                    MidiChannelState(
                        volume = longs[base + 1].toInt(),
                        expression = longs[base + 2].toInt(),
                        pan = longs[base + 3].toInt(),
                        modulation = longs[base + 4].toInt(),
                        sustain = longs[base + 5] != 0L,
                        pitchBend = longs[base + 6].toInt(),
                        program = longs[base + 7].toInt(),
                    )
                )
            }
            // Header indices 0-12 follow the MidiStatsLayout order. Indices 13-15 are reserved and
            // not read. toInt keeps only the low 32 bits.
            return MidiSnapshot(
                eventsProcessed = longs[0],
                notesOn = longs[1],
                activeVoices = longs[2].toInt(),
                peakVoices = longs[3].toInt(),
                stolenVoices = longs[4],
                polyphonyLimit = longs[5].toInt(),
                receiveChannel = longs[6].toInt(),
                lastNote = longs[7].toInt(),
                lastVelocity = longs[8].toInt(),
                activityMask = longs[9].toInt(),
                panics = longs[10],
                openSources = longs[11].toInt(),
                packetsRead = longs[12],
                channels = channels,
            )
        }
    }
}
