/*
 * Checks that monitor settings reach the running engine. With a four-channel USB output attached,
 * FourOut widens the stream to four channels and activates monitoring, and Off returns it to two.
 * The settings are kept across a restart.
 */
package com.synedex.monitor

import com.synedex.AppTestRunner
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import com.synedex.OxeApplication
import com.synedex.audio.outputDevice
import com.synedex.restart
import com.synedex.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MonitorControllerTest {
    @Test
    fun headphoneSettingsAreSentToTheEngineAndKept() {
        val app = RuntimeEnvironment.getApplication() as OxeApplication
        val engine = app.audioEngine
        shadowOf(app.getSystemService(AudioManager::class.java))
            .addOutputDevice(outputDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 5, AudioFormat.CHANNEL_OUT_QUAD), true)
        // The engine runs before set, because the waits below watch the stream channel count in
        // its snapshot.
        runBlocking { engine.start() }
        app.monitor.set(MonitorSettings(MonitorMode.FourOut, level = 3f, mixSend = 0.25f, trackToMonitor = true))
        waitFor("four outputs") { engine.snapshot().stream.channelCount == 4 }
        assertTrue(engine.stageSnapshot().monitorActive)
        // The level asked for as 3 comes back as 2 after the restart, while mode, mixSend and
        // trackToMonitor keep their values.
        assertEquals(MonitorSettings(MonitorMode.FourOut, 2f, 0.25f, true), restart(app).monitor.settings.value)

        app.monitor.set(MonitorSettings(MonitorMode.Off))
        waitFor("two outputs") { engine.snapshot().stream.channelCount == 2 }
        assertFalse(engine.stageSnapshot().monitorActive)
    }
}
