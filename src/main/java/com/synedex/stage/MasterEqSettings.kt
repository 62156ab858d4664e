package com.synedex.stage

/**
 * Master EQ: low and high band plus a movable mid band. All bands at 0 dB by
 * default.
 */
data class MasterEqSettings(
    val lowDb: Float = 0f,
    val midDb: Float = 0f,
    val midFreq: Float = 1000f,
    val midQ: Float = 0.9f,
    val highDb: Float = 0f,
) {
    /** True when all band gains are exactly 0 dB. */
    val flat: Boolean
        get() = lowDb == 0f && midDb == 0f && highDb == 0f

    /**
     * Clamps each field to the companion limits: gains ±12 dB, mid frequency 200–5000, Q 0.3–4.
     */
    fun sanitized(): MasterEqSettings = MasterEqSettings(
        lowDb.coerceIn(-MAX_DB, MAX_DB),
        midDb.coerceIn(-MAX_DB, MAX_DB),
        midFreq.coerceIn(MIN_FREQ, MAX_FREQ),
        midQ.coerceIn(MIN_Q, MAX_Q),
        highDb.coerceIn(-MAX_DB, MAX_DB),
    )

    /**
     * The when is exhaustive, so a new MasterEqParam entry won't compile until it is mapped here.
     */
    fun value(p: MasterEqParam): Float = when (p) {
        MasterEqParam.Low -> lowDb
        MasterEqParam.Mid -> midDb
        MasterEqParam.MidFreq -> midFreq
        MasterEqParam.MidQ -> midQ
        MasterEqParam.High -> highDb
    }

    companion object {
        const val MAX_DB = 12f
        const val MIN_FREQ = 200f
        const val MAX_FREQ = 5000f
        const val MIN_Q = 0.3f
        const val MAX_Q = 4f
    }
}
