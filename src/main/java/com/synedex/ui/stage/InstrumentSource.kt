package com.synedex.ui.stage

/**
 * Fuente de instrumento seleccionable; `isSampler` indica si se reproduce con el sampler.
 */
data class InstrumentSource(
    val key: String,
    val label: String,
    val isSampler: Boolean
)
