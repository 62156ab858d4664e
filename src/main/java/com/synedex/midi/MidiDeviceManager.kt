package com.synedex.midi

import android.content.Context
import android.content.SharedPreferences
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.synedex.audio.OxeAudioEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Descoberta e ponte de dispositivos MIDI.
 * Owns uma MidiManager; conecta AUTOMATICAMENTE todo dispositivo USB MIDI com
 * portas de saída que aparecer (e conecta os já presentes no boot) e entrega os
 * bytes BRUTOS ao engine via [OxeAudioEngine.midiOpenSource].
 *
 * Os demais tipos só conectam manualmente.
 * `connect`/`disconnect` ficam disponíveis para a UI.
 */
class MidiDeviceManager(
    context: Context,
    private val engine: OxeAudioEngine,
) {

    /**
     * Device callbacks and openDevice results are delivered on the main thread through this
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** null em dispositivos sem `android.software.midi`. */
    private val midiManager: MidiManager? =
        if (context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_MIDI)) {
            context.getSystemService(MidiManager::class.java)
        } else null

    /**
     * Fallback do MIDI USB via [UsbMidiInput], usado APENAS quando o framework MIDI
     * falta e `FEATURE_USB_HOST` está presente.
     */
    private val wantsUsbFallback: Boolean =
        midiManager == null &&
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST)

    private val infos = LinkedHashMap<Int, MidiDeviceInfo>()
    private val states = HashMap<Int, MidiConnectionState>()
    private val opened = HashMap<Int, MidiDevice>() // id -> device aberto
    private val openedPorts = HashMap<Int, Int>()
    private val userDisabled = HashSet<Int>()

    /** Slots dos controladores. Persistido à parte. */
    private val prefs = context.getSharedPreferences("midi_controllers", Context.MODE_PRIVATE)
    /**
     * Slots are keyed by device key, not id, so they survive reconnects. save clears the file and
     * rewrites every entry; load skips non-Int values.
     */
    private val slots = ControllerSlots(
        load = {
            prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
        },
        save = { all ->
            prefs.edit().clear().also { e -> all.forEach { (k, v) -> e.putInt(k, v) } }.apply()
        },
    )
    /** Slots efetivamente aplicados pelo engine (id -> slot), p/ reenviar só o delta. */
    private val sentSlots = HashMap<Int, Int>()

    private val _devices = MutableStateFlow<List<MidiDeviceEntry>>(emptyList())
    val devices: StateFlow<List<MidiDeviceEntry>> = _devices.asStateFlow()

    /** Há suporte MIDI neste aparelho (framework OU fallback)? */
    val isSupported: Boolean get() = midiManager != null || wantsUsbFallback

    /** Os controles vêm pelo nosso leitor USB (não pelo framework)? */
    val usingOwnUsbReader: Boolean get() = usbFallback != null

    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(info: MidiDeviceInfo) {
            infos[info.id] = info
            states[info.id] = MidiConnectionState.DISCONNECTED
            // connect publishes itself, so an extra publish is needed only when not
            // auto-connecting.
            if (shouldAutoConnect(info)) connect(info.id) else publish()
        }

        override fun onDeviceRemoved(info: MidiDeviceInfo) {
            closeInternal(info.id)
            // Dropping the info makes a still-pending openDevice close its device when it
            // completes.
            infos.remove(info.id)
            states.remove(info.id)
            publish()
        }
    }

    private var usbFallback: UsbMidiInput? = null

    /** Inicia a descoberta e auto-conecta os USB já presentes. */
    init {
        midiManager?.let { mm ->
            mm.registerDeviceCallback(callback, handler)
            mm.devices.forEach { info ->
                infos[info.id] = info
                states[info.id] = MidiConnectionState.DISCONNECTED
            }
            // Religa o que já está plugado.
            infos.values.filter { shouldAutoConnect(it) }.forEach { connect(it.id) }
        }
        if (wantsUsbFallback) {
            usbFallback = UsbMidiInput(context, engine) { publish() }
        }
        publish()
    }

    /** Auto-conecta só USB com portas de saída, salvo se o usuário desligou. */
    private fun shouldAutoConnect(info: MidiDeviceInfo): Boolean =
        info.type == MidiDeviceInfo.TYPE_USB &&
            info.outputPortCount > 0 &&
            info.id !in userDisabled

    /** Conecta o dispositivo e injeta os bytes brutos de todas as portas de saída. */
    fun connect(id: Int) {
        // Ids a partir de 16384 pertencem ao leitor USB próprio.
        if (id >= UsbMidiInput.SOURCE_BASE) {
            usbFallback?.connect(id - UsbMidiInput.SOURCE_BASE)
            return
        }
        val mm = midiManager ?: return
        val info = infos[id] ?: return
        // Refuses a second open while one is open or pending; a repeat tap during CONNECTING would
        // otherwise open the device twice.
        if (opened.containsKey(id) || states[id] == MidiConnectionState.CONNECTING) return
        userDisabled.remove(id)
        states[id] = MidiConnectionState.CONNECTING
        publish()
        mm.openDevice(info, { device ->
            if (device == null) {
                Log.w(TAG, "openDevice failed for ${info.name()}")
                states[id] = MidiConnectionState.FAILED
                publish()
                return@openDevice
            }
            // onDeviceRemoved ran before this device was stored in opened, so it must be closed
            // here or it stays open with no entry.
            if (!infos.containsKey(id)) { // removido enquanto abria
                device.close(); publish(); return@openDevice
            }
            // n is the number of output ports the engine bridged; zero means nothing was bridged,
            // so the device is closed and marked FAILED.
            val n = engine.midiOpenSource(device, id)
            if (n > 0) {
                opened[id] = device
                openedPorts[id] = n
                states[id] = MidiConnectionState.CONNECTED
            } else {
                device.close()
                states[id] = MidiConnectionState.FAILED
            }
            publish()
        }, handler)
    }

    fun disconnect(id: Int) {
        if (id >= UsbMidiInput.SOURCE_BASE) {
            usbFallback?.disconnect(id - UsbMidiInput.SOURCE_BASE)
            return
        }
        // The mark stops shouldAutoConnect from reconnecting this id; only connect clears it.
        userDisabled.add(id)
        closeInternal(id)
        publish()
    }

    private fun closeInternal(id: Int) {
        val device = opened.remove(id)
        openedPorts.remove(id)
        if (device != null) {
            engine.midiCloseSource(id) // fecha a fonte no engine antes do device
            runCatching { device.close() }
        }
        if (id in states) states[id] = MidiConnectionState.DISCONNECTED
    }

    /** Atribui um controlador (por id da lista) a um slot. */
    fun setSlot(id: Int, slot: Int) {
        // Only ids in the last published list can be assigned; unknown ids are ignored.
        val d = _devices.value.firstOrNull { it.id == id } ?: return
        slots.assign(d.key, slot)
        publish()
    }

    /** Monta a lista (framework + leitor USB) e propaga os slots ao engine. */
    private fun publish() {
        val framework = infos.values.map { info ->
            val key = ControllerSlots.key(info.name(), info.properties.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER))
            MidiDeviceEntry(
                id = info.id,
                name = info.name(),
                manufacturer = info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: "",
                type = info.type,
                outputPorts = info.outputPortCount,
                state = states[info.id] ?: MidiConnectionState.DISCONNECTED,
                openedPorts = openedPorts[info.id] ?: 0,
                slot = slots.slotOf(key),
                key = key,
            )
        }
        // Reader ids are offset by 16384 to keep them apart from framework ids; connect and
        // disconnect strip the offset.
        val fallback = usbFallback?.entries.orEmpty().map { dev ->
            val key = ControllerSlots.key(dev.name, null)
            MidiDeviceEntry(
                id = dev.device.deviceId + UsbMidiInput.SOURCE_BASE,
                name = dev.name,
                manufacturer = dev.manufacturer,
                type = MidiDeviceInfo.TYPE_USB,
                outputPorts = 1,
                state = when {
                    dev.connected -> MidiConnectionState.CONNECTED
                    dev.failed -> MidiConnectionState.FAILED
                    else -> MidiConnectionState.DISCONNECTED
                },
                openedPorts = if (dev.connected) 1 else 0,
                slot = slots.slotOf(key),
                key = key,
            )
        }
        // USB entries sort first (false orders before true), then by name.
        val list = (framework + fallback).sortedWith(compareBy({ it.type != MidiDeviceInfo.TYPE_USB }, { it.name }))
        _devices.value = list
        syncSlots(list)
    }

    /** Empurra os slots resolvidos ao engine, só onde houve mudança real. */
    private fun syncSlots(list: List<MidiDeviceEntry>) {
        // Only CONNECTED entries take part in slot resolution.
        val resolved = slots.resolve(
            list.filter { it.state == MidiConnectionState.CONNECTED }.associate { it.id to it.key }
        )
        // Walks the union so an id that left resolved (disconnected or unassigned) is reset to 0.
        for (id in sentSlots.keys + resolved.keys) {
            val want = resolved[id] ?: 0
            val have = sentSlots[id] ?: 0
            if (want == have) continue
            // sentSlots changes only when the engine accepts, so a rejected call is retried on the
            // next publish.
            if (engine.setMidiSourceSlot(id, want)) {
                if (want == 0) sentSlots.remove(id) else sentSlots[id] = want
            }
        }
    }

    /**
     * Falls back to the product name, then to "MIDI #" plus the id, so every entry has a name.
     */
    private fun MidiDeviceInfo.name(): String =
        properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?: properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            ?: "MIDI #$id"

    private companion object {
        const val TAG = "OxeMidi"
    }
}
