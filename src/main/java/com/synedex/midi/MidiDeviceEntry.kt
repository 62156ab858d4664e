package com.synedex.midi

import android.media.midi.MidiDeviceInfo

/** Descrição de um dispositivo MIDI para a UI. */
data class MidiDeviceEntry(
    val id: Int,
    val name: String,
    val manufacturer: String,
    val type: Int,
    val outputPorts: Int,
    val state: MidiConnectionState,
    /** Nº de portas de saída abertas no engine. */
    val openedPorts: Int = 0,
    /** Slot atribuído ao controlador, ou 0. */
    val slot: Int = 0,
    /** Chave estável do aparelho (serial quando existe). */
    val key: String = name,
) {
    /**
     * Only USB, Bluetooth and virtual type codes get their own label; any other value shows as
     * "Outro".
     */
    val typeLabel: String
        get() = when (type) {
            MidiDeviceInfo.TYPE_USB -> "USB"
            MidiDeviceInfo.TYPE_BLUETOOTH -> "Bluetooth"
            MidiDeviceInfo.TYPE_VIRTUAL -> "Virtual"
            else -> "Outro"
        }
}
