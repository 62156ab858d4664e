package com.synedex.stage

/** Wire layout of the stage engine's control block. */
object StageLayout {
    const val PARTS = 4
    const val PART_HEADER = 3     // sf slot, bank, program
    const val PART_PARAMS = 27
    /**
     * Part i's header starts at i * 30 and its params at i * 30 + 3.
     */
    const val PART_FLOATS = PART_HEADER + PART_PARAMS   // 30
    const val SCENE_FLOATS = PARTS * PART_FLOATS        // 120
    const val SLOTS = 16
    const val PADS = 16
}
