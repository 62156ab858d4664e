/*
 * Converts between linear amplitude and decibels, and between a 0..1 logarithmic slider position
 * and a frequency in Hz.
 */
package com.synedex.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

object AudioMath {
    /** Piso exibido para silêncio (-∞). */
    const val SILENCE_DB: Double = -96.0

    fun linearToDb(linear: Double): Double {
        // Zero or negative amplitude has no logarithm, so it goes straight to the -96 dB floor.
        if (linear <= 0.0) return SILENCE_DB
        return max(SILENCE_DB, 20.0 * log10(linear))
    }

    fun dbToLinear(db: Double): Double = 10.0.pow(db / 20.0)

    /** Slider 0..1 em escala logarítmica → frequência (Hz). */
    fun sliderToFrequency(position: Float, minHz: Float = 20f, maxHz: Float = 2000f): Float =
        minHz * (maxHz / minHz).toDouble().pow(position.coerceIn(0f, 1f).toDouble()).toFloat()

    /** Inverso de [sliderToFrequency]: frequência → posição 0..1. */
    fun frequencyToSlider(hz: Float, minHz: Float = 20f, maxHz: Float = 2000f): Float {
        val clamped = hz.coerceIn(minHz, maxHz)
        // The input is clamped first so the result stays in 0..1. For example, 200 Hz with the
        // defaults gives log10(10)/log10(100) = 0.5.
        return (log10(clamped / minHz) / log10(maxHz / minHz)).toFloat()
    }
}
