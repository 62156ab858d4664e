package com.synedex.stage

/** The global reverb's params. */
enum class ReverbParam(val nativeId: Int) {
    /**
     * nativeId is the index the engine reads; keep these values fixed.
     */
    Level(0),   // send into the bus
    Size(1),
    Damping(2),
}
