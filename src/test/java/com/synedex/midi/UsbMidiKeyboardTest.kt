/*
 * Plays a USB MIDI keyboard through the app's own USB reader under Robolectric. The test turns the
 * MIDI feature off and USB host on, restarts the app, attaches a built device by broadcast, then
 * feeds packets by putting Keys in place of the shadow connection's outgoing pipe. It checks that
 * notes reach the engine tagged with the device id, how receive channel, polyphony and panic show
 * in the snapshot, and that a keyboard number survives a restart. The second test drives
 * ControllerSlots on its own.
 */
package com.synedex.midi

import com.synedex.AppTestRunner
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.synedex.OxeApplication
import com.synedex.restart
import com.synedex.waitFor
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

/**
 * A USB MIDI keyboard on a device without the framework MIDI service: the app's own USB reader
 * (UsbMidiInput) opens it. The framework MidiManager path has no Robolectric shadow.
 */
@RunWith(AppTestRunner::class)
class UsbMidiKeyboardTest {
    /**
     * What the keyboard sends. Robolectric's connection treats every bulk transfer as outgoing and
     * hands the reader's buffer to its pipe; this stream takes the pipe's place and fills the
     * buffer with the next packet instead.
     */
    private class Keys : PipedOutputStream() {
        val packets = LinkedBlockingQueue<ByteArray>()
        override fun write(b: ByteArray, off: Int, len: Int) {
            // Waits at most 20 ms for a packet; when none arrives, p is empty and the buffer is
            // left all zeros.
            val p = packets.poll(20, TimeUnit.MILLISECONDS) ?: ByteArray(0)
            // Zeroing the whole range first keeps bytes of an earlier, longer packet from
            // surviving the copy.
            b.fill(0, off, off + len)
            p.copyInto(b, off)
        }
        /**
         * Queues four bytes: 0x09, then status 0x90 plus channel, then the note, then velocity
         * 100. For example, noteOn(1, 64) gives 09 91 40 64 in hex.
         */
        fun noteOn(channel: Int, note: Int) = packets.add(byteArrayOf(0x09, (0x90 + channel).toByte(), note.toByte(), 100))
    }

    /**
     * Reaches the single reader in usbFallback.readers by reflection, so exactly one keyboard must
     * be open; single() throws for none or several.
     */
    private fun keysOf(midi: MidiDeviceManager): Keys {
        val reader = getField<Map<Int, Any>>(getField<Any>(midi, "usbFallback"), "readers").values.single()
        val connection = shadowOf(getField<android.hardware.usb.UsbDeviceConnection>(reader, "connection"))
        val pipe = getField<PipedInputStream>(connection, "outgoingDataPipedInputStream")
        return Keys().also {
            setField(connection, "outgoingDataPipedOutputStream", it)
            while (pipe.available() > 0) pipe.read(ByteArray(1024))   // frees a write blocked on the full pipe
        }
    }

    private fun keyboard(): UsbDevice {
        // The interface class is audio, with one bulk endpoint of 64-byte packets whose address
        // 0x81 has the IN direction bit set.
        val iface = UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "MIDI", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/004", 0x0582, 0x0160, 0, 0, 0, "Fabricante",
            "Teclado USB", "1.0", arrayOf(config), null, false, false, true, false, false).build(IUsbSerialReader.Default())
    }

    @Test
    fun aUsbKeyboardPlaysIntoTheEngineAndKeepsItsNumber() {
        val first = RuntimeEnvironment.getApplication() as OxeApplication
        // These features are set before restart, and the restarted app's usingOwnUsbReader
        // confirms that it chose its own reader.
        shadowOf(first.packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, false)
        shadowOf(first.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val app = restart(first)
        val engine = app.audioEngine
        val midi = app.midiDevices
        assertTrue(midi.usingOwnUsbReader)
        val device = keyboard()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        val entry = midi.devices.value.single()
        assertEquals("Teclado USB" to MidiConnectionState.CONNECTED, entry.name to entry.state)
        val keys = keysOf(midi)

        keys.noteOn(0, 60)
        waitFor("the note in the MIDI snapshot") { engine.midiSnapshot().lastNote == 60 }
        val heard = engine.drainMidiMonitor().single { it.type == MidiMessageType.NOTE_ON }
        assertEquals(listOf(0, 60, entry.id), listOf(heard.channel, heard.data1, heard.sourceId))
        assertEquals(1, engine.midiSnapshot().openSources)

        // Receive channel 2 only, polyphony and panic.
        engine.setReceiveChannel(1)
        // Receive channel 1 is the second channel, so the note on channel 0 is ignored and 64
        // becomes the last note. notesOn is then 2, from 60 and 64.
        keys.noteOn(0, 62)
        keys.noteOn(1, 64)
        waitFor("the note on channel 2") { engine.midiSnapshot().lastNote == 64 }
        // A request of 200 reads back as a polyphonyLimit of 128.
        engine.setPolyphony(200)
        var s = engine.midiSnapshot()
        assertEquals(listOf(2L, 2L, 1L, 128L), listOf(s.notesOn, s.activeVoices.toLong(), s.receiveChannel.toLong(), s.polyphonyLimit.toLong()))
        engine.midiPanic()
        s = engine.midiSnapshot()
        assertEquals(0 to 1L, s.activeVoices to s.panics)

        // Keyboard 2, kept for the next start, which opens the keyboard already plugged in.
        midi.setSlot(entry.id, 2)
        assertEquals(2, midi.devices.value.single().slot)
        midi.disconnect(entry.id)
        assertEquals(MidiConnectionState.DISCONNECTED, midi.devices.value.single().state)
        // The restarted manager opens the keyboard still registered with the USB shadow; keysOf
        // requires its reader to exist and frees its pipe.
        val next = restart(app).midiDevices
        keysOf(next)
        assertEquals(2, next.devices.value.single().slot)
        next.disconnect(entry.id)
    }

    @Test
    fun aKeyboardNumberBelongsToOneControllerOnly() {
        // slotOf gives 0 for Teclado B although the loader holds 9. Assigning 1 takes that number
        // from Teclado A, so the saved map holds only B, and resolve maps device 11 to 1 and
        // leaves 10 out.
        var saved = emptyMap<String, Int>()
        val slots = ControllerSlots({ mapOf("Teclado A" to 1, "Teclado B" to 9) }, { saved = it })
        assertEquals(0, slots.slotOf("Teclado B"))
        slots.assign("Teclado B", 1)
        assertEquals(mapOf("Teclado B" to 1), saved)
        assertEquals(mapOf(11 to 1), slots.resolve(mapOf(10 to "Teclado A", 11 to "Teclado B")))
    }
}
