package com.synedex.stage

import kotlin.math.roundToInt

/** Rounds a Float to the nearest multiple of [step]. */
fun Float.roundTo(step: Float): Float {
    // Example: 0.37f.roundTo(0.25f) gives 0.25f, because 1.48 rounds to 1.
    return (this / step).roundToInt().let { it * step }
}
