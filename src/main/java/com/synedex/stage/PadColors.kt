package com.synedex.stage

/** Palette of pad colours as ARGB values. */
object PadColors {
    val argb = longArrayOf(
        0xFFFFB300, 0xFF4FC3F7, 0xFF34D17A, 0xFFFF6E6E,
        0xFFB388FF, 0xFFFF8A3D, 0xFF26C6DA, 0xFFF06292,
    )

    /**
     * mod instead of % keeps negative indices in range: of(-1) is the last colour and of(9) wraps
     * to 1.
     */
    fun of(index: Int): Long = argb[index.mod(argb.size)]
}
