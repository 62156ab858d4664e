package com.synedex.sampler

/** Result of the sample file-name analysis. */
data class SampleNameInfo(
    val note: Int?,           // null: no note recognized
    val velocity: Int?,       // null: not recognized
    val velocityIsMidi: Boolean, // true: layer number > 16 → 0..127; otherwise 1..16
    val rr: Int?,             // round-robin counter (n from r1/rr1)
    val release: Boolean,     // release-trigger sample
)
