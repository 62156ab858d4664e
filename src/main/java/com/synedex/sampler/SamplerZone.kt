package com.synedex.sampler

/**
 * Une zone (keygroup) du sampler : plage de notes et de vélocités jouant [file].
 *
 * - `loopMode`/`loopStart`/`loopEnd` : -1 par défaut.
 * - `keytrack`/`oneShot` : défaut true/false.
 */
data class SamplerZone(
    val file: String,
    val lowKey: Int,
    val highKey: Int,
    val lowVel: Int = 1,
    val highVel: Int = 127,
    val rootKey: Int = -1,
    val rrIndex: Int = 0,
    val release: Boolean = false,
    val tuneCents: Float = 0f,
    val gainDb: Float = 0f,
    val loopMode: Int = -1,
    val loopStart: Int = -1,
    val loopEnd: Int = -1,
    val keytrack: Boolean = true,
    val oneShot: Boolean = false,
    val offset: Int = 0,
)
