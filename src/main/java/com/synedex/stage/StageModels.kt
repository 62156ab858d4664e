package com.synedex.stage

import kotlin.math.roundToInt

/** Rounds a Float to the nearest multiple of [step]. */
fun Float.roundTo(step: Float): Float {
    return (this / step).roundToInt().let { it * step }
}
