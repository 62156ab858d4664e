package com.synedex.sampler

/**
 * Identifiants natifs des paramètres de l'enveloppe d'amplitude globale du sampler.
 */
enum class SamplerParam(val nativeId: Int) {
    /**
     * nativeId is explicit, so it does not depend on declaration order.
     */
    Attack(0),
    Decay(1),
    Sustain(2),
    Release(3),
    VelocitySens(4),
    ReleaseGain(5),
    StartMs(6),
}
