package com.synedex.stage

/**
 * Every reverb control on one scale, 0..1.
 */
data class ReverbSettings(
    val level: Float = 0.30f,  // send into the bus — 0 is dry
    val size: Float = 0.55f,   // room size
    val tone: Float = 0.55f,   // mapped to damping
) {
    /** The engine's damping param: high tone means low damping. */
    val damping: Float get() = 1f - tone
}
