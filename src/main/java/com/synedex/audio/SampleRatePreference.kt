/*
 * Sample-rate choices in hertz; NATIVE carries 0 instead of a fixed rate.
 */
package com.synedex.audio

enum class SampleRatePreference(val hz: Int) {
    NATIVE(0),
    HZ_48000(48_000),
    HZ_44100(44_100);

}
