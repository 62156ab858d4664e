/*
 * Holds an instrument's name, sample mapping and byte size, and derives its reference key from the
 * name.
 */
package com.synedex.sampler

data class SamplerInstrumentInfo(
    val name: String,
    val mapping: SamplerMapping,
    val sizeBytes: Long,
) {
    /** Ref `wav:<nom>`. */
    val key: String get() = "wav:$name"
}
