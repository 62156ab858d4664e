/*
 * Holds one read-only set of audio engine metrics and builds it from the native layer's flat
 * arrays. decode reads fixed positions: long slots 0–29 carry state, stream settings, counters and
 * MIDI figures, and double slots 0–4 carry latency, CPU load and channel peaks. Enum values travel
 * as ordinals, so reordering any enum's entries changes what decode produces. Negative values mark
 * optional fields as unavailable and decode to null.
 */
package com.synedex.audio

/**
 * Snapshot de métricas do motor. Campos anuláveis ficam null quando a plataforma
 * não fornece o valor.
 */
data class EngineSnapshot(
    val state: EngineState = EngineState.STOPPED,
    val stream: StreamInfo = StreamInfo(),
    val latencyMs: Double? = null,
    val callbackCount: Long = 0,
    val framesRendered: Long = 0,
    val lastCallbackFrames: Int = 0,
    val maxCallbackFrames: Int = 0,
    val nonFiniteSamples: Long = 0,
    val clippedSamples: Long = 0,
    val streamXruns: Int? = null,
    val sessionXruns: Long = 0,
    val restartCount: Int = 0,
    val droppedCommands: Int = 0,
    val msSinceLastCallback: Long? = null,
    val runningForMs: Long = 0,
    val autoBufferTuning: Boolean = true,
    val cpuLoadAverage: Double = 0.0,
    val cpuLoadPeak: Double = 0.0,
    val peakLeft: Double = 0.0,
    val peakRight: Double = 0.0,
    val midiReceived: Long = 0,
    val midiDropped: Long = 0,
    val midiLatencyAvgUs: Long = 0,
    val midiLatencyMaxUs: Long = 0,
) {
    companion object {
        /**
         * Default snapshot: STOPPED, zero counters, null optional values, automatic buffer tuning
         * on.
         */
        val EMPTY = EngineSnapshot()

        /**
         * Decodifica os arrays planos do snapshot nativo (ao menos 30 longs e 5 doubles).
         * Índices de enum fora do intervalo caem no primeiro valor.
         */
        fun decode(l: LongArray, d: DoubleArray): EngineSnapshot {
            // Shorter arrays throw IllegalArgumentException; extra trailing slots are ignored.
            require(l.size >= 30 && d.size >= 5)
            // Maps a stored ordinal to an enum entry; a negative or too-large index, such as 7 for
            // a four-entry enum, falls back to entry 0.
            fun <T> enumAt(ls: LongArray, os: Array<T>, i: Int): T =
                os.getOrElse(ls[i].toInt()) { os[0] }
            val state = enumAt(l, EngineState.entries.toTypedArray(), 0)
            val stream = StreamInfo(
                open = l[1] != 0L,
                api = enumAt(l, AudioApi.entries.toTypedArray(), 2),
                sharingMode = enumAt(l, SharingMode.entries.toTypedArray(), 3),
                performanceMode = enumAt(l, PerformanceMode.entries.toTypedArray(), 4),
                sampleRate = l[5].toInt(),
                channelCount = l[6].toInt(),
                isFloat = l[7] != 0L,
                framesPerBurst = l[8].toInt(),
                bufferSizeFrames = l[9].toInt(),
                bufferCapacityFrames = l[10].toInt(),
                deviceId = l[11].toInt(),
                mmapUsed = when (l[12]) {
                    // Three-way value: 1 means true, 0 means false, and any other value, such as
                    // -1, means unknown and gives null.
                    1L -> true; 0L -> false; else -> null
                },
            )
            // Int fields are narrowed with toInt before any check, so streamXruns stored as -1
            // still becomes null.
            return EngineSnapshot(
                state = state,
                stream = stream,
                latencyMs = d[0].takeIf { it >= 0.0 },           // NaN/negativo → indisponível
                callbackCount = l[13],
                framesRendered = l[14],
                lastCallbackFrames = l[15].toInt(),
                maxCallbackFrames = l[16].toInt(),
                nonFiniteSamples = l[17],
                clippedSamples = l[18],
                streamXruns = l[19].toInt().takeIf { it >= 0 },   // negativo → indisponível
                sessionXruns = l[20],
                restartCount = l[21].toInt(),
                droppedCommands = l[22].toInt(),
                msSinceLastCallback = l[23].takeIf { it >= 0 },   // negativo → indisponível
                runningForMs = l[24],
                autoBufferTuning = l[25] != 0L,
                cpuLoadAverage = d[1],
                cpuLoadPeak = d[2],
                peakLeft = d[3],
                peakRight = d[4],
                midiReceived = l[26],
                midiDropped = l[27],
                midiLatencyAvgUs = l[28],
                midiLatencyMaxUs = l[29],
            )
        }
    }
}
