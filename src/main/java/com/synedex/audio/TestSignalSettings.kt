package com.synedex.audio

/**
 * Réglages du signal de test.
 */
data class TestSignalSettings(
    val toneEnabled: Boolean = false,
    val frequencyHz: Float = 440f,
    val levelDb: Float = -12f,
    val channelMode: ToneChannelMode = ToneChannelMode.BOTH,
    /** Voix de charge de fond (0 = aucune). */
    val loadVoices: Int = 0
)
