package com.synedex.sampler

/** Subconjunto dos metadados de um WAV. */
data class WavHeader(
    val channels: Int,
    val sampleRate: Int,
    val bits: Int,
    val format: Int,
    val frames: Long,
    val rootKey: Int?,
)
