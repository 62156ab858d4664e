/*
 * Lists each part setting with its native integer ID; PartConfig.nativeValue gives every entry a
 * float, and changedParams compares two configs entry by entry.
 */
package com.synedex.stage

/** Part parameters with their native IDs. */
enum class PartParam(val nativeId: Int) {
    /**
     * IDs run from 0 to 26 in declaration order, so each nativeId equals its ordinal.
     */
    Enabled(0), Volume(1), Pan(2), Mute(3), Solo(4),
    EqLow(5), EqMid(6), EqMidFreq(7), EqHigh(8),
    ReverbSend(9),
    LowKey(10), HighKey(11), Transpose(12),
    CompOn(13), CompThreshold(14), CompRatio(15), CompAttack(16), CompRelease(17), CompMakeup(18),
    EqMidQ(19), ChorusMix(20), ChorusRate(21), ChorusDepth(22), DelaySend(23), Trim(24),
    InputSlot(25), InputChannel(26),
}
