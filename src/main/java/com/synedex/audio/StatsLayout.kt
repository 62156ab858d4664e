/*
 * Names the slots of the Long and Double arrays filled by nativeGetStats, so readers index by name
 * rather than by raw number. The long indices for stream fields follow StreamInfo's field order,
 * from open through mmapUsed.
 */
package com.synedex.audio

/**
 * Índices dos arrays long e double preenchidos por `nativeGetStats`.
 */
object StatsLayout {
    /**
     * Kotlin side's layout number, which nativeStatsLayoutVersion reports for the native side.
     */
    const val VERSION = 2

    /**
     * Value 2 fills the gap between STREAM_OPEN (1) and SHARING (3) in the long indices.
     */
    const val API = 2

    // ── Long ──
    const val STATE = 0
    const val STREAM_OPEN = 1
    const val SHARING = 3
    const val PERFORMANCE = 4
    const val SAMPLE_RATE = 5
    const val CHANNELS = 6
    const val IS_FLOAT = 7
    const val FRAMES_PER_BURST = 8
    const val BUFFER_SIZE = 9
    const val BUFFER_CAPACITY = 10
    const val DEVICE_ID = 11
    const val MMAP_USED = 12
    const val CALLBACK_COUNT = 13
    const val FRAMES_RENDERED = 14
    const val LAST_CALLBACK_FRAMES = 15
    const val MAX_CALLBACK_FRAMES = 16
    const val NON_FINITE = 17
    const val CLIPPED = 18
    const val STREAM_XRUNS = 19
    const val SESSION_XRUNS = 20
    const val RESTART_COUNT = 21
    const val DROPPED_COMMANDS = 22
    const val MS_SINCE_CALLBACK = 23
    const val RUNNING_FOR_MS = 24
    const val AUTO_BUFFER = 25
    const val MIDI_RECEIVED = 26
    const val MIDI_DROPPED = 27
    const val MIDI_LATENCY_AVG_US = 28
    const val MIDI_LATENCY_MAX_US = 29

    /**
     * One past the highest long index, MIDI_LATENCY_MAX_US (29), so a Long array of this size
     * holds every slot.
     */
    const val LONG_COUNT = 30

    // ── Double ──
    const val D_LATENCY_MS = 0
    const val D_CPU_AVG = 1
    const val D_CPU_PEAK = 2
    const val D_PEAK_L = 3
    const val D_PEAK_R = 4

    /**
     * One past D_PEAK_R (4), the highest double index.
     */
    const val DOUBLE_COUNT = 5
}
