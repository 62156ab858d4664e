package com.synedex.stage

/**
 * Time-signature presets: beats per bar, beat grouping and display label.
 */
enum class Meter(val beats: Int, val group: Int, val label: String) {
    TwoFour(2, 0, "2/4"),
    ThreeFour(3, 0, "3/4"),
    FourFour(4, 0, "4/4"),
    /**
     * Only 6/8 sets a group (3); the others leave it 0.
     */
    SixEight(6, 3, "6/8"),
}
