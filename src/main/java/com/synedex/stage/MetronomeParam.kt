/*
 * Pairs each metronome parameter with a fixed integer id, numbered 0 through 5 in declaration
 * order.
 */
package com.synedex.stage

enum class MetronomeParam(val nativeId: Int) {
    Running(0),
    Bpm(1),
    BeatsPerBar(2),
    Group(3),
    Level(4),
    CountIn(5),
}
