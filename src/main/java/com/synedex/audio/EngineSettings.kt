package com.synedex.audio

/** Preferências de dispositivo/stream do motor. */
data class EngineSettings(
    val deviceId: Int = 0,
    val sampleRate: SampleRatePreference = SampleRatePreference.NATIVE,
    val preferExclusive: Boolean = true,
    val initialBufferBursts: Int = 2,
    val outputChannels: Int = 2,
)
