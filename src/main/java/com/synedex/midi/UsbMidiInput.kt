/*
 * Finds attached USB devices that have an audio-class MIDI-streaming interface with an IN bulk or
 * interrupt endpoint. It opens each such device and runs one reader thread per device, which
 * passes each received transfer to the engine under a per-device source id. A receiver registered
 * at construction handles hot-plug: attach calls connect, detach closes the reader, and a
 * permission reply either opens the device or marks it failed. Every broadcast that carries a
 * device then calls onChanged. Three collections keyed by deviceId hold the shared state, and the
 * entries getter reads them to report status.
 */
package com.synedex.midi

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import com.synedex.audio.OxeAudioEngine

/**
 * Wired MIDI over USB host.
 *
 * A USB MIDI device exposes interface class 1 (audio), subclass 3 (MIDI streaming) with a
 * bulk/interrupt IN endpoint delivering USB-MIDI event packets, which are handed to the engine.
 *
 * Hot-plug is live: an already-attached device is picked up at startup, a new one via
 * ATTACHED, detached via DETACHED, and permission is carried by a broadcast PendingIntent.
 */
class UsbMidiInput(
    private val context: Context,
    private val engine: OxeAudioEngine,
    private val onChanged: () -> Unit,
) {

    /** A detected MIDI device and its state. */
    data class Entry(
        val device: UsbDevice,
        val name: String,
        val manufacturer: String,
        val connected: Boolean,
        val failed: Boolean,
    )

    private val usb = context.getSystemService(UsbManager::class.java)!!
    /**
     * Presence here means an open, claimed connection, and open and connect both check it, so a
     * device gets at most one reader.
     */
    private val readers = HashMap<Int, Reader>()
    /**
     * Set when no MIDI IN endpoint is found, opening or claiming fails, or permission is denied;
     * only connect clears it.
     */
    private val failed = HashSet<Int>()
    /**
     * Set by disconnect so that a later permission grant or attach cannot reopen the device
     * through open; connect clears it.
     */
    private val userDisabled = HashSet<Int>()

    private inner class Reader(
        val deviceId: Int,
        val source: Int,
        val connection: UsbDeviceConnection,
        val iface: UsbInterface,
        val endpoint: UsbEndpoint,
    ) {
        // Volatile because the reader thread polls it while stop writes it from another thread.
        @Volatile var running = false
            private set
        private var thread: Thread? = null

        fun start() {
            running = true
            thread = Thread({
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                // At least 64 bytes, or the endpoint's packet size if larger, so a 512-byte
                // endpoint gets a 512-byte buffer.
                val buf = ByteArray(maxOf(64, endpoint.maxPacketSize))
                while (running) {
                    // The 200 ms timeout makes the loop recheck running at least that often, which
                    // lets stop's 600 ms join normally see the thread finish; timeouts and errors
                    // return n of zero or less and are skipped.
                    val n = connection.bulkTransfer(endpoint, buf, buf.size, 200)
                    if (n > 0) engine.usbMidiInput(source, buf, n)
                }
            }, "OxeUsbMidi-$deviceId").apply {
                // As a daemon thread, the reader does not keep the process alive.
                isDaemon = true
                start()
            }
        }

        fun stop() {
            running = false
            // The thread is stopped first, then the interface and connection are released, and
            // only then is the engine told that the source is closed.
            thread?.join(600)
            runCatching { connection.releaseInterface(iface) }
            runCatching { connection.close() }
            engine.usbMidiClosed(source)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Intents without a device extra are dropped before onChanged.
            val device = usbDevice(intent) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    if (isMidi(device)) connect(device.deviceId)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> close(device.deviceId)
                ACTION_PERMISSION -> {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(device)
                    else failed.add(device.deviceId)
                }
            }
            onChanged()
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_PERMISSION)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Devices already attached are connected at startup, and any without permission trigger a
        // request.
        midiDevices().forEach { connect(it.deviceId) }
    }

    val entries: List<Entry>
        get() = midiDevices().map { d ->
            Entry(
                device = d,
                name = d.productName ?: "USB MIDI ${d.vendorId.toString(16)}:${d.productId.toString(16)}",
                manufacturer = d.manufacturerName ?: "",
                connected = readers[d.deviceId]?.running == true,
                failed = failed.contains(d.deviceId),
            )
        }

    fun connect(deviceId: Int) {
        val device = usb.deviceList.values.firstOrNull { it.deviceId == deviceId } ?: return
        userDisabled.remove(deviceId)
        failed.remove(deviceId)
        // The marks are cleared before this check, so calling connect on an open device only
        // resets the flags and notifies.
        if (readers.containsKey(deviceId)) return
        if (usb.hasPermission(device)) {
            open(device)
        } else {
            // Using deviceId as the request code gives each device its own PendingIntent, and
            // FLAG_MUTABLE lets the system add the device and grant extras.
            val pi = PendingIntent.getBroadcast(
                context, deviceId,
                Intent(ACTION_PERMISSION).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            usb.requestPermission(device, pi)
        }
        onChanged()
    }

    fun disconnect(deviceId: Int) {
        userDisabled.add(deviceId)
        close(deviceId)
        onChanged()
    }

    private fun open(device: UsbDevice) {
        if (device.deviceId in userDisabled || readers.containsKey(device.deviceId)) return
        val pair = findMidiIn(device) ?: run {
            failed.add(device.deviceId); return
        }
        val (iface, endpoint) = pair
        val conn = usb.openDevice(device)
        // Forced claiming detaches any kernel driver bound to the interface.
        if (conn == null || !conn.claimInterface(iface, true)) {
            conn?.close()
            failed.add(device.deviceId)
            Log.w("OxeUsbMidi", "cannot open ${device.productName}")
            return
        }
        val reader = Reader(device.deviceId, sourceId(device.deviceId), conn, iface, endpoint)
        readers[device.deviceId] = reader
        reader.start()
        Log.i("OxeUsbMidi", "USB MIDI open: ${device.productName} (endpoint ${endpoint.address}, ${endpoint.maxPacketSize} B)")
    }

    private fun close(deviceId: Int) {
        // The reader is removed first, so entries stops reporting it as connected once stop runs.
        readers.remove(deviceId)?.stop()
    }

    // ---- device classification ----

    private fun midiDevices(): List<UsbDevice> = usb.deviceList.values.filter(::isMidi)

    private fun isMidi(device: UsbDevice): Boolean = findMidiIn(device) != null

    /** The MIDI-streaming interface and its IN endpoint, or null. */
    private fun findMidiIn(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // The first matching interface and its first IN bulk or interrupt endpoint are used.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass != UsbConstants.USB_CLASS_AUDIO ||
                iface.interfaceSubclass != SUBCLASS_MIDI_STREAMING) continue
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                val type = ep.type
                if (ep.direction == UsbConstants.USB_DIR_IN &&
                    (type == UsbConstants.USB_ENDPOINT_XFER_BULK ||
                        type == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                    return iface to ep
                }
            }
        }
        return null
    }

    /**
     * On API 33 and later, the typed overload replaces the deprecated one.
     */
    private fun usbDevice(intent: Intent): UsbDevice? = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }

    /** Engine source id for a USB device. */
    fun sourceId(deviceId: Int) = deviceId + SOURCE_BASE

    companion object {
        private const val ACTION_PERMISSION = "com.synedex.USB_MIDI_PERMISSION"
        private const val SUBCLASS_MIDI_STREAMING = 3
        /**
         * Offsets device ids into the engine's source space, so deviceId 1002 becomes source
         * 17386.
         */
        const val SOURCE_BASE = 16384
    }
}
