/*
 * Holds the sampler's amplitude-envelope settings with defaults, flattens them in a fixed order
 * for the native engine, and reads single values by parameter.
 */
package com.synedex.sampler

/** Envelope/amplitude parameters of the sampler. */
data class SamplerEnvelope(
    val attackMs: Float = 2f,
    val decayMs: Float = 400f,
    val sustain: Float = 1f,
    val releaseMs: Float = 350f,
    val velocitySens: Float = 0.8f,
    val releaseGain: Float = 0.5f,
    val startMs: Float = 0f,
) {
    /** Array layout for the native engine. */
    fun nativeArray(): FloatArray =
        floatArrayOf(attackMs, decayMs, sustain, releaseMs, velocitySens, releaseGain, startMs)

    /**
     * Maps each SamplerParam to its field with no else branch, so a new SamplerParam case won't
     * compile until it is handled here.
     */
    fun value(p: SamplerParam): Float = when (p) {
        SamplerParam.Attack -> attackMs
        SamplerParam.Decay -> decayMs
        SamplerParam.Sustain -> sustain
        SamplerParam.Release -> releaseMs
        SamplerParam.VelocitySens -> velocitySens
        SamplerParam.ReleaseGain -> releaseGain
        SamplerParam.StartMs -> startMs
    }
}
