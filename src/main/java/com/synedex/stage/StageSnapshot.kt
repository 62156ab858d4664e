package com.synedex.stage

/**
 * Point-in-time telemetry from the native engine, read through the polled arrays.
 *
 * | Long array index | Field                                              |
 * |------------------|----------------------------------------------------|
 * |        0         | activeScene (-1 = none)                            |
 * |        1         | (unused)                                           |
 * |        2         | sceneChanges                                       |
 * |        3         | ignoredSceneRequests                               |
 * |        4         | totalVoices                                        |
 * |        5         | reverbActive (0/1)                                 |
 * | 6 + s*6 + k (k<6)| per-slot: loaded, rate, mismatch, voices, adopted, underruns |
 *
 * Float array: 0..3 = per-part peak level,
 * 4 = limiter gain (1.0 = no reduction; below 0.97 counts as "limiting"),
 * 5..8 = per-part dynamics gain reduction (dB),
 * 9..12 = per-part volume gain,
 * 13 = master output gain,
 * 14 = reverb bus level.
 * 15 = global delay send level.
 * 16 = delay time (ms).
 * 17 = metronome BPM.
 */
data class StageSnapshot(
    val activeScene: Int,
    val sceneChanges: Long,
    val ignoredSceneRequests: Long,
    val totalVoices: Int,
    val reverbActive: Boolean,
    val slots: List<Slot>,
    /** Per-part peak level. */
    val partPeaks: List<Float>,
    /** Master limiter gain: 1.0 = no reduction, below 0.97 = limiting. */
    val limiterGain: Float,
    /** Per-part dynamics gain reduction in dB. */
    val partReductionDb: List<Float>,
    /** Per-part volume gain. */
    val partVolumeGain: List<Float>,
    /** Master output gain. */
    val masterGain: Float,
    /** Reverb bus wet level. */
    val reverbLevel: Float,
    /** Bank step requests consumed by native. */
    val bankNextRequests: Long,
    val bankPreviousRequests: Long,
    /** Last MIDI stage control drained by the native engine. */
    val lastControl: Long,
    /** Sequence of accepted native stage controls. */
    val lastControlSeq: Long,
    /** Per-part mute state. */
    val partMute: List<Boolean>,
    /** Song-step requests consumed by native. */
    val songNextRequests: Long = 0,
    val songPreviousRequests: Long = 0,
    /** Performance sustain state reported by native. */
    val sustain: Boolean = false,
    /** Song/global transpose in semitones, 0 = original. */
    val globalTranspose: Int = 0,
    /** Current global delay send level. */
    val delayLevel: Float = 0.35f,
    /** Delay time in milliseconds. */
    val delayTimeMs: Float = 375f,
    val metronomeRunning: Boolean = false,
    /** Current metronome beat (-1 by default). */
    val metronomeBeat: Int = -1,
    val metronomeClicks: Long = 0,
    val metronomeCountIn: Boolean = false,
    val metronomeBpm: Float = 120f,
    val cueActive: Int = 0,
    val cueLoaded: Boolean = false,
    val trackActive: Boolean = false,
    val trackArmed: Boolean = false,
    val trackLoaded: Boolean = false,
    val trackElapsedMs: Long = 0,
    val recordRequests: Long = 0,
    val monitorActive: Boolean = false,
    val outputChannels: Int = 0,
) {
    /** The limiter is currently holding signal down. */
    val limiting: Boolean get() = limiterGain < 0.97f

    /**
     * Telemetry for one sample slot, decoded from six consecutive longs in the order shown.
     */
    data class Slot(
        val loaded: Boolean,
        val sampleRate: Int,
        val rateMismatch: Boolean,
        val voices: Int,
        val adoptedTicket: Long,
        val streamUnderruns: Long = 0,
    )

    companion object {
        /**
         * The last long read is index 126, so this is 126 + 1. Part mutes fill 106..109, and the
         * fixed indices 110..126 follow them.
         */
        const val LONG_COUNT = 127
        /**
         * Floats 0..17 are read, so 18 is the minimum length.
         */
        const val FLOAT_COUNT = 18
        private const val HEADER = 6
        private const val SLOT_FIELDS = 6

        /** Start of the stage control fields in the long array. */
        private const val MIDI = 102
        /**
         * The slot block ends exactly where the stage control fields begin: 6 + 16 * 6 = 102, so
         * MIDI must move whenever HEADER, SLOT_FIELDS or the slot count changes. EMPTY has no
         * active scene (-1), unity gains, 16 unloaded slots and four unmuted parts, and it leaves
         * every defaulted field at its default.
         */
        val EMPTY = StageSnapshot(
            activeScene = -1,
            sceneChanges = 0,
            ignoredSceneRequests = 0,
            totalVoices = 0,
            reverbActive = false,
            slots = List(16) { Slot(false, 0, false, 0, 0) },
            partPeaks = List(4) { 0f },
            limiterGain = 1f,
            partReductionDb = List(4) { 0f },
            partVolumeGain = List(4) { 1f },
            masterGain = 1f,
            reverbLevel = 0.3f,
            bankNextRequests = 0,
            bankPreviousRequests = 0,
            lastControl = 0,
            lastControlSeq = 0,
            partMute = List(4) { false },
        )

        /**
         * Builds a snapshot from one poll of the native arrays. It copies values out, so later
         * writes to the arrays do not change the result.
         */
        fun decode(longs: LongArray, floats: FloatArray): StageSnapshot {
            // Arrays that are too short throw IllegalArgumentException before any read. Longer
            // arrays are accepted and their extra entries are ignored.
            require(longs.size >= LONG_COUNT && floats.size >= FLOAT_COUNT) { "stage stats arrays too small" }
            // Slot i takes longs[6 + i*6] through longs[6 + i*6 + 5]. For example, slot 3 uses
            // 24..29 and slot 15 uses 96..101.
            val slots = List(16) { i ->
                val base = HEADER + i * SLOT_FIELDS
                Slot(
                    loaded = longs[base] != 0L,
                    sampleRate = longs[base + 1].toInt(),
                    rateMismatch = longs[base + 2] != 0L,
                    voices = longs[base + 3].toInt(),
                    adoptedTicket = longs[base + 4],
                    streamUnderruns = longs[base + 5],
                )
            }
            // Index 1 is never read. Values converted with toInt keep only the low 32 bits. Any
            // nonzero long counts as true.
            return StageSnapshot(
                activeScene = longs[0].toInt(),
                sceneChanges = longs[2],
                ignoredSceneRequests = longs[3],
                totalVoices = longs[4].toInt(),
                reverbActive = longs[5] != 0L,
                slots = slots,
                partPeaks = List(4) { floats[it] },
                limiterGain = floats[4],
                partReductionDb = List(4) { floats[5 + it] },
                partVolumeGain = List(4) { floats[9 + it] },
                masterGain = floats[13],
                reverbLevel = floats[14],
                bankNextRequests = longs[MIDI + 0],
                bankPreviousRequests = longs[MIDI + 1],
                lastControl = longs[MIDI + 2],
                lastControlSeq = longs[MIDI + 3],
                partMute = List(4) { longs[MIDI + 4 + it] != 0L },
                songNextRequests = longs[110],
                songPreviousRequests = longs[111],
                sustain = longs[112] != 0L,
                globalTranspose = longs[113].toInt(),
                delayLevel = floats[15],
                delayTimeMs = floats[16],
                metronomeBpm = floats[17],
                metronomeRunning = longs[114] != 0L,
                metronomeBeat = longs[115].toInt(),
                metronomeClicks = longs[116],
                metronomeCountIn = longs[117] != 0L,
                cueActive = longs[118].toInt(),
                cueLoaded = longs[119] != 0L,
                trackActive = longs[120] != 0L,
                trackArmed = longs[121] != 0L,
                trackLoaded = longs[122] != 0L,
                trackElapsedMs = longs[123],
                recordRequests = longs[124],
                monitorActive = longs[125] != 0L,
                outputChannels = longs[126].toInt(),
            )
        }
    }
}
