package com.synedex.audio

import com.synedex.AppTestRunner
import com.synedex.OxeApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile

/** The engine as the app builds it, over the native stand-in. */
@RunWith(AppTestRunner::class)
class EngineStandInTest {
    private val engine = (RuntimeEnvironment.getApplication() as OxeApplication).audioEngine

    @Test
    fun startReportsRunningWithAnEvent() = runBlocking {
        assertTrue(engine.start())
        assertEquals(EngineState.RUNNING, engine.snapshot().state)
        assertTrue(engine.events(0).isNotEmpty())
        engine.stop()
        assertEquals(EngineState.STOPPED, engine.snapshot().state)
    }

    @Test
    fun anInjectedNoteShowsInTheMidiSnapshot() {
        engine.midiInject(byteArrayOf(0x90.toByte(), 64, 100))
        val midi = engine.midiSnapshot()
        assertEquals(64, midi.lastNote)
        assertEquals(100, midi.lastVelocity)
        assertEquals(1L, midi.notesOn)
    }

    @Test
    fun aRecordingLeavesAWavWhoseHeaderMatchesItsData() = runBlocking {
        engine.start()
        val file = File.createTempFile("rec", ".wav")
        assertEquals(null, engine.startRecording(file.path))
        Thread.sleep(200)
        assertTrue(engine.stopRecording() > 0)
        RandomAccessFile(file, "r").use { f ->
            fun le32(at: Long): Long { f.seek(at); return Integer.reverseBytes(f.readInt()).toLong() and 0xffffffffL }
            assertEquals(f.length() - 8, le32(4))
            assertEquals(f.length() - 44, le32(40))
        }
    }
}
