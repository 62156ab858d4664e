/*
 * Drives the audio engine that OxeApplication builds through the same calls the app's controllers
 * make. Each test then checks the result in engine.snapshot(), in the event log, in a WAV file the
 * engine records, or in the services the shadow application saw start and stop. Work that lands on
 * the main thread is run with idle(), and states reached on other threads are polled with waitFor.
 * Restarts go through restart, which gives a new application whose remembered state decides what
 * autoStartEngine does.
 */
package com.synedex.audio

import com.synedex.AppTestRunner
import com.synedex.restart
import com.synedex.waitFor
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.synedex.OxeApplication
import com.synedex.PlaybackService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AUDIO tab's engine jobs, through the engine and controllers OxeApplication builds. */
@RunWith(AppTestRunner::class)
class EngineJobsTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val engine = app.audioEngine
    /**
     * Runs every task queued on the main looper. The tests call it after engine steps whose
     * follow-up work, such as starting or stopping the playback service, is posted there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theEngineStartsByItselfOnlyWhenItWasOnLastTime() {
        app.autoStartEngine()
        waitFor("the first auto start") { engine.snapshot().state == EngineState.RUNNING }
        idle()
        runBlocking { engine.stop() }
        idle()
        // The stopped run must be remembered across restart, because autoStartEngine on the new
        // app may only start the engine when the last run ended running.
        val stopped = restart(app)
        stopped.autoStartEngine()
        // An absent start can't be waited for, so the pause gives a wrongly launched start time to
        // happen before wantsRunning is checked.
        Thread.sleep(300)
        idle()
        assertFalse(stopped.audioEngine.wantsRunning.value)
        runBlocking { stopped.audioEngine.start() }
        idle()
        val started = restart(stopped)
        started.autoStartEngine()
        waitFor("the auto start after a run") { started.audioEngine.snapshot().state == EngineState.RUNNING }
    }

    @Test
    fun aChosenOutputThatDisappearsFallsBackToTheDefault() = runBlocking {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // CHANNEL_OUT_QUAD holds four channels, so this device should report maxChannels 4,
        // against 2 for the stereo speaker.
        val usb = outputDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 7, AudioFormat.CHANNEL_OUT_QUAD)
        audio.addOutputDevice(outputDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, AudioFormat.CHANNEL_OUT_STEREO), true)
        audio.addOutputDevice(usb, true)
        idle()
        // USB interfaces come first.
        assertEquals(listOf(7 to 4, 2 to 2), app.outputDevices.devices.value.map { it.id to it.maxChannels })
        engine.selectOutputDevice(7)
        engine.start()
        assertEquals(7, engine.snapshot().stream.deviceId)
        audio.removeOutputDevice(usb, true)
        // Removing the chosen device must reset the stored choice to 0, the default output, and
        // move the running stream there as well.
        waitFor("the default output") { engine.settings.value.deviceId == 0 }
        assertEquals(0, engine.snapshot().stream.deviceId)
    }

    @Test
    fun streamSettingsBuffersAndTelemetryReachTheEngine() = runBlocking {
        engine.start()
        // Cursor into the event log: events(seen) later returns only entries with a higher
        // sequence, so only the restart made by applySettings shows up.
        val seen = engine.events(0).last().sequence
        assertTrue(engine.applySettings(EngineSettings(sampleRate = SampleRatePreference.HZ_44100,
            preferExclusive = false, initialBufferBursts = 4)))
        var s = engine.snapshot()
        // restartCount 1 shows that applying the new rate and buffer reopened the stream once.
        assertEquals(listOf(44100, 4, 1), listOf(s.stream.sampleRate, s.stream.bufferBursts, s.restartCount))
        assertEquals(SharingMode.SHARED, s.stream.sharingMode)
        // While running, latencyMs is expected to equal the buffer length in milliseconds; after
        // stop it is null.
        assertEquals(s.stream.bufferMillis, s.latencyMs!!, 0.01)
        // setBufferSizeBursts returns the size it applied. Turning auto tuning off keeps the tuner
        // from changing that size before the snapshot.
        assertEquals(3, engine.setBufferSizeBursts(3))
        engine.setAutoBufferTuning(false)
        s = engine.snapshot()
        assertEquals(3, s.stream.bufferBursts)
        assertFalse(s.autoBufferTuning)
        // The event log: a reader past its cursor sees only the restart, and reading keeps it.
        val fresh = engine.events(seen)
        assertEquals(1, fresh.size)
        assertTrue(fresh[0].message, "44100 Hz" in fresh[0].message)
        assertEquals(fresh, engine.events(seen))
        engine.stop()
        assertNull(engine.snapshot().latencyMs)
    }

    @Test
    fun theTestToneAndLoadVoicesReachTheEngine() = runBlocking {
        engine.start()
        engine.setToneFrequency(1000f)
        engine.setToneLevelDb(-6f)
        engine.setToneChannelMode(ToneChannelMode.LEFT)
        engine.setToneEnabled(true)
        val wav = File(app.cacheDir, "tom.wav")
        // The test expects null from a recording that starts.
        assertNull(engine.startRecording(wav.path))
        Thread.sleep(300)
        engine.stopRecording()
        // Reads the file as a 44-byte WAV header followed by 16-bit little-endian stereo frames;
        // offset 24 of that header holds the sample rate.
        val pcm = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val rate = pcm.getInt(24)
        // Each frame is 4 bytes with the left sample first, so left samples sit at 44 + 4i and
        // right ones at 46 + 4i.
        val left = ShortArray((pcm.limit() - 44) / 4) { pcm.getShort(44 + 4 * it) }
        val right = ShortArray(left.size) { pcm.getShort(46 + 4 * it) }
        val crossings = (1 until left.size).count { (left[it - 1] < 0) != (left[it] < 0) }
        // A sine changes sign twice per cycle. At 48000 Hz, 300 ms gives about 14400 frames and
        // 600 crossings, and 300 cycles times 48000 over 14400 frames is 1000 Hz, within the
        // allowed 20 Hz.
        assertEquals(1000.0, crossings / 2.0 * rate / left.size, 20.0)
        // -6 dB is about half of full scale, so the left peak should be near 16383, within 400.
        assertEquals(0.5 * 32767, left.maxOf { it.toInt() }.toDouble(), 400.0)
        // LEFT mode must leave the right channel entirely silent.
        assertEquals(0, right.maxOf { kotlin.math.abs(it.toInt()) })

        // A request above the engine's ceiling is clamped, so the signal reports maxLoadVoices,
        // not 1000.
        engine.setLoadVoices(1000)
        assertTrue(engine.maxLoadVoices > 0)
        assertEquals(engine.maxLoadVoices, engine.signal.value.loadVoices)
        assertTrue(engine.snapshot().cpuLoadAverage > 0)
    }

    @Test
    fun thePlaybackServiceFollowsTheEngineAndItsStopButtonStopsIt() = runBlocking {
        val shadowApp = shadowOf(app)
        engine.start()
        idle()
        assertEquals(PlaybackService::class.java.name, shadowApp.nextStartedService.component?.className)
        app.setBackgroundPlayback(false)
        idle()
        assertEquals(PlaybackService::class.java.name, shadowApp.nextStoppedService.component?.className)
        // With the option off the engine pauses while the app is in the background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        waitFor("the pause in the background") { engine.snapshot().state == EngineState.STOPPED }
        // A background pause stops the stream but keeps wantsRunning true, which is what lets the
        // next ON_START bring it back.
        assertTrue(engine.wantsRunning.value)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        waitFor("the engine back in the foreground") { engine.snapshot().state == EngineState.RUNNING }
        app.setBackgroundPlayback(true)
        idle()
        assertEquals(PlaybackService::class.java.name, shadowApp.nextStartedService.component?.className)

        // Creates the service and delivers its first start command with start id 1, which puts up
        // the foreground notification read below.
        val service = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1).get()
        val parar = shadowOf(service).lastForegroundNotification.actions.single { it.title == "PARAR" }
        // Sends the PARAR action's saved intent back through onStartCommand with start id 2, as a
        // tap on the notification would.
        service.onStartCommand(shadowOf(parar.actionIntent).savedIntent, 0, 2)
        waitFor("the engine stopped by PARAR") { engine.snapshot().state == EngineState.STOPPED }
        // Unlike the background pause, PARAR clears wantsRunning, and the service stops itself.
        assertFalse(engine.wantsRunning.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(PlaybackService::class.java.name, shadowApp.nextStoppedService.component?.className)
    }
}
