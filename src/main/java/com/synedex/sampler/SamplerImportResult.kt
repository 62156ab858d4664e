package com.synedex.sampler

/** Result of a sample import. */
data class SamplerImportResult(
    val instruments: List<SamplerInstrumentInfo>,
    val warnings: List<String>,
    val skipped: List<String>,   // skipped entries
)
