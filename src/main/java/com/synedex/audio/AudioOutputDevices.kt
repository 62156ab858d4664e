/*
 * Keeps a live, sorted list of audio output sinks as a StateFlow. The list is queried once when
 * the object is built. It is queried again in full whenever the system reports a device added or
 * removed, through a callback that init registers on the main looper. Each entry carries an id,
 * product name, type, display label and maximum channel count, and the companion object supplies
 * the label text and the sort rank.
 */
package com.synedex.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Enumeração ao vivo das saídas de áudio. Usa um lugar só
 * (`AudioManager.getDevices(GET_DEVICES_OUTPUTS)`) para listagem e coleta
 * telemetria (id, nome, canais) em um único retorno.
 */
class AudioOutputDevices(context: Context) {

    /**
     * The non-null assertion throws during construction if the system returns no AudioManager.
     */
    private val audioManager =
        context.getSystemService(AudioManager::class.java)!!

    /**
     * This is declared after audioManager because property initializers run in order and query()
     * needs it. Collectors of devices see a populated list from the start.
     */
    private val _devices = MutableStateFlow(query())
    val devices: StateFlow<List<OutputDevice>> = _devices.asStateFlow()

    /**
     * Both events ignore the arrays they receive and rebuild the whole list. The flow therefore
     * always holds the result of a full, fresh query.
     */
    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    init {
        // The main-looper Handler delivers the add and remove callbacks, and so each refresh, on
        // the main thread.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    fun refresh() {
        _devices.value = query()
    }

    /**
     * Keeps only sinks whose type is not hidden. An empty channelCounts array falls back to 2
     * channels. Devices with the same type rank are ordered by ascending id, so a USB device with
     * id 9 comes before a line-out with id 3, which comes before a speaker with id 1.
     */
    private fun query(): List<OutputDevice> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.isSink && it.type !in HIDDEN_TYPES }
            .map { info ->
                OutputDevice(
                    id = info.id,
                    productName = info.productName?.toString().orEmpty(),
                    type = info.type,
                    typeLabel = typeLabel(info.type),
                    maxChannels = info.channelCounts.maxOrNull() ?: 2,
                )
            }
            .sortedWith(
                // Interfaces USB primeiro, depois saídas de linha, fones,
                // demais tipos e, por último, alto-falantes embutidos.
                compareBy({ typeOrder(it.type) }, { it.id })
            )

    companion object {
        // Tipos omitidos da lista de saídas.
        private val HIDDEN_TYPES = setOf(
            AudioDeviceInfo.TYPE_TELEPHONY,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        )

        // Types not listed get a fallback label that includes the raw integer, so unfamiliar
        // device types still show something.
        fun typeLabel(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Alto-falante interno"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Fone com fio"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset com fio"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP (alta latencia)"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth LE (alto-falante)"
            AudioDeviceInfo.TYPE_DOCK -> "Dock"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
            AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "Interface de audio USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "Headset USB"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "Acessorio USB"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "Saida de linha analogica"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Saida de linha digital"
            AudioDeviceInfo.TYPE_AUX_LINE -> "Linha auxiliar"
            AudioDeviceInfo.TYPE_HEARING_AID -> "Aparelho auditivo"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "Alto-falante interno (seguro)"
            else -> "Outro (tipo $type)"
        }

        fun typeOrder(type: Int): Int = when (type) {
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET -> 0
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> 2
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE -> 1
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> 4
            else -> 3
        }
    }
}
