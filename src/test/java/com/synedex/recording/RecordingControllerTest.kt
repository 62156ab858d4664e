/*
 * Exercises RecordingController on a started engine. toggle starts and stops a take, which then
 * appears in files as a WAV; listen toggles playback, export copies the bytes to a document Uri,
 * and delete removes both the entry and the file. The second test checks that the demo edition
 * keeps WAV and shows a message for other formats.
 */
package com.synedex.recording

import com.synedex.AppTestRunner
import android.net.Uri
import com.synedex.OxeApplication
import com.synedex.audio.RecordingFormat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class RecordingControllerTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val rec = app.recordings

    @Test
    fun aRecordingIsListedHeardExportedAndDeleted() = runBlocking {
        app.audioEngine.start()
        rec.toggle().join()
        assertTrue(rec.state.value.active)
        // Records for 800 ms; the duration check below accepts 700 to 3000 ms to absorb start and
        // stop delays.
        Thread.sleep(800)
        assertTrue(rec.state.value.elapsedMs > 0)
        rec.toggle().join()
        assertFalse(rec.state.value.active)
        val f = rec.files.value.single()
        assertTrue(f.name, f.name.endsWith(".wav") && f.durationMs in 700..3000)

        // Robolectric's media player shadow needs media info registered for this path before
        // listen can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.file.absolutePath),
            ShadowMediaPlayer.MediaInfo(f.durationMs.toInt(), 0))
        rec.listen(f)
        assertEquals(f.name, rec.listening.value)
        // A second listen on the same file stops playback and clears listening.
        rec.listen(f)
        assertNull(rec.listening.value)

        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AGravacao.wav")
        val exported = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(doc, exported)
        rec.export(f, doc).join()
        assertEquals("Gravacao exportada.", rec.message.value)
        assertArrayEquals(f.file.readBytes(), exported.toByteArray())

        rec.delete(f).join()
        assertTrue(rec.files.value.isEmpty())
        assertFalse(f.file.exists())
    }

    @Test
    fun theDemoRecordsWavOnly() {
        for (format in listOf(RecordingFormat.FLAC, RecordingFormat.M4A)) {
            // Clearing the message first makes each pass check its own refusal rather than the
            // previous one.
            rec.dismissMessage()
            rec.setFormat(format)
            assertEquals(RecordingFormat.WAV, rec.format.value)
            assertTrue(rec.message.value!!.startsWith("Versao demo"))
        }
    }
}
