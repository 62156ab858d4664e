/*
 * Compose UI tests for the MIDI setup screen under Robolectric, each building a MidiViewModel on
 * the current application. MIDI reaches the app in three ways. A fabricated USB keyboard is
 * registered with the shadow UsbManager. A raw USB-MIDI packet is handed to
 * audioEngine.usbMidiInput. Plain MIDI bytes go through audioEngine.midiInject. The tests then
 * read back engine snapshots, app.midiDevices and app.stage.midiMap, as well as the screen's text.
 * The USB test enables the USB host feature and the device first, then replaces the application's
 * midiDevices by reflection, so the new manager sees both.
 */
package com.synedex.ui.midi

import com.synedex.AppTestRunner
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.synedex.OxeApplication
import com.synedex.midi.MidiDeviceManager
import com.synedex.midi.MidiTarget
import com.synedex.midi.UsbMidiInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MidiSetupScreenTest {
    /**
     * Hosts the composition in a plain ComponentActivity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication

    /** Built here: the default viewModel() factory keeps the first test's app for later tests. */
    private fun show() {
        val model = MidiViewModel(app)
        rule.setContent { MidiSetupScreen(model) }
    }
    /**
     * Polls check and fails the test after 10 seconds.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * Matches by substring unless told otherwise, so "CONECTADO" is also found inside
     * "DESCONECTADO".
     */
    private fun shows(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the screen's scrollable container until a node containing text is reached.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    /**
     * Exact-text match on a clickable node, scrolled into view before the click.
     */
    private fun click(text: String) =
        rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** A USB MIDI keyboard: audio class, MIDI-streaming subclass, one bulk IN endpoint. */
    private fun keyboard(): UsbDevice {
        // Its only configuration carries this one interface, with the endpoint set on the next
        // line.
        val iface = UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        // Teclado USB, the product name given here, is what the screen lists and the tests scroll
        // to.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Fabricante", "Teclado USB",
            "1.0", arrayOf(config), "1", false, false, true, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
    }

    @Test
    fun usbKeyboardIsListedConnectedNamedAndDisconnected() {
        // Robolectric reports neither a MIDI service nor a USB host: give the device a USB host
        // before the manager is built, so MIDI comes through the app's own USB reader.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val device = keyboard()
        // Registered without permission, so the screen first shows it disconnected.
        usb.addOrUpdateUsbDevice(device, false)
        // Writes a MidiDeviceManager built now into the private field, so it is made after the
        // feature and the device are in place.
        OxeApplication::class.java.getDeclaredField("midiDevices").apply { isAccessible = true }
            .set(app, MidiDeviceManager(app, app.audioEngine))
        show()
        scrollTo("Teclado USB")
        assertTrue(shows("DESCONECTADO"))
        usb.addOrUpdateUsbDevice(device, true)   // the user allowed the app to use the keyboard
        click("CONECTAR")
        // Since a substring match on CONECTADO also finds DESCONECTADO, the connected state counts
        // only once DESCONECTADO is gone.
        waitFor { shows("CONECTADO") && !shows("DESCONECTADO") }
        // Assigns the keyboard to the second slot; the device list must then hold exactly this one
        // device, in slot 2.
        click("Teclado 2")
        waitFor { app.midiDevices.devices.value.single().slot == 2 }
        scrollTo("Teclado USB")
        // With the keyboard in slot 2, the screen shows a note about two or more controllers.
        assertTrue(shows("Dois ou mais controladores"))
        click("DESCONECTAR")
        // Here a plain substring check is enough, since CONECTADO never contains DESCONECTADO.
        waitFor { shows("DESCONECTADO") }
    }

    @Test
    fun noteFromTheKeyboardShowsInActivityAndMonitor() {
        show()
        // Robolectric's bulkTransfer never fills the read buffer, so the USB-MIDI packet (note on
        // C4, velocity 100, cable 0) goes in where the USB reader of device 0 hands what it read.
        app.audioEngine.usbMidiInput(UsbMidiInput.SOURCE_BASE, byteArrayOf(0x09, 0x90.toByte(), 60, 100), 4)
        scrollTo("Ultima nota")
        // An exact match, so the last-note line is told apart from the monitor line below, which
        // contains the same text.
        waitFor { shows("C4 (60)  vel 100", substring = false) }
        scrollTo("Monitor MIDI")
        waitFor { shows("Note On   C4 (60)  vel 100") }
    }

    @Test
    fun polyphonyAndReceiveChannelChipsReachTheEngine() {
        show()
        scrollTo("Polifonia maxima")
        // Sets the engine's polyphony limit to 32.
        click("32 vozes")
        // The receive channel chip labelled 3 is stored zero-based, as 2.
        click("3")
        // Read right after the clicks: the chip values must already be in the engine's snapshot.
        val snap = app.audioEngine.midiSnapshot()
        assertEquals(32, snap.polyphonyLimit)
        assertEquals(2, snap.receiveChannel)
        scrollTo("Controles - canal")
        // The controls heading shows the receive channel one-based, as 3.
        waitFor { shows("Controles - canal 3") }
    }

    @Test
    fun learnBindsTheNextControlAndClearRemovesIt() {
        show()
        scrollTo("MIDI Learn")
        // The first learn button; the asserts below expect it to be the one for part volume 1.
        rule.onAllNodesWithText("APRENDER").onFirst().performScrollTo().performClick()
        waitFor { shows("Mexa o controle para") }
        // CC 7 on channel 1, sent until the waiting learn picks it up.
        waitFor {
            // Resent on every poll, so a message that arrives before learning is armed is followed
            // by more.
            app.audioEngine.midiInject(byteArrayOf(0xB0.toByte(), 7, 100))
            shows("CC 7 (canal 1)")
        }
        // The learned binding is stored in stage.midiMap under PartVolume1, with the label the
        // screen shows.
        assertEquals("CC 7 (canal 1)", app.stage.midiMap.value[MidiTarget.PartVolume1]?.label)
        click("LIMPAR")
        waitFor { !shows("CC 7 (canal 1)") }
        // LIMPAR removes the PartVolume1 key from the map, not just its label.
        assertFalse(MidiTarget.PartVolume1 in app.stage.midiMap.value)
    }
}
