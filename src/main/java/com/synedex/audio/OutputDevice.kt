/*
 * Describes an audio output device; isUsb is true only for type codes 11, 12 and 22.
 */
package com.synedex.audio

data class OutputDevice(
    val id: Int,
    val productName: String,
    val type: Int,
    val typeLabel: String,
    val maxChannels: Int = 2
) {
    val isUsb: Boolean
        get() = type == 11 || type == 22 || type == 12
}
