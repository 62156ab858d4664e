package com.synedex.stage

/** Parameters of the master EQ; [nativeId] is the id passed to the engine. */
enum class MasterEqParam(val nativeId: Int) {
    /**
     * Engine ids; MasterEqSettings.value maps each entry to its field.
     */
    Low(0),
    Mid(1),
    MidFreq(2),
    MidQ(3),
    High(4),
}
