/*
 * Holds a snapshot of an output stream's configuration, with every field defaulting to closed and
 * zeroed. It also derives buffer and burst durations and the buffer size in bursts.
 */
package com.synedex.audio

data class StreamInfo(
    val open: Boolean = false,
    val api: AudioApi = AudioApi.UNSPECIFIED,
    val sharingMode: SharingMode = SharingMode.SHARED,
    val performanceMode: PerformanceMode = PerformanceMode.NONE,
    val sampleRate: Int = 0,
    val channelCount: Int = 0,
    val isFloat: Boolean = false,
    val framesPerBurst: Int = 0,
    val bufferSizeFrames: Int = 0,
    val bufferCapacityFrames: Int = 0,
    val deviceId: Int = 0,
    val mmapUsed: Boolean? = null
) {
    /**
     * Returns 0.0 when sampleRate is 0. Example: 480 frames at 48000 Hz gives 480 * 1000 / 48000 =
     * 10.0 ms.
     */
    private fun framesToMillis(frames: Int): Double =
        if (sampleRate > 0) frames * 1000.0 / sampleRate else 0.0

    val bufferMillis: Double get() = framesToMillis(bufferSizeFrames)
    val burstMillis: Double get() = framesToMillis(framesPerBurst)
    /**
     * Uses integer division, so 1000 frames with 192-frame bursts gives 5, and a zero burst size
     * gives 0.
     */
    val bufferBursts: Int get() = if (framesPerBurst > 0) bufferSizeFrames / framesPerBurst else 0
}
