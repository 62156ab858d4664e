package com.synedex.stage

/** Parameters of the master delay; [nativeId] is the id passed to the engine. */
enum class DelayParam(val nativeId: Int) {
    /**
     * Engine ids: renumbering changes which engine parameter an entry sets.
     */
    Level(0),
    TimeMs(1),
    Feedback(2),
    Tone(3),
    PingPong(4),
}
