/*
 * Imports a WAV into cue pad 0 through app.cues, then changes its name, mode and level, triggers
 * it and stops it. The engine's stage snapshot is checked after each step, and the pad must
 * survive restart. In the demo, a third pad is refused.
 */
package com.synedex.cues

import com.synedex.AppTestRunner
import android.net.Uri
import com.synedex.OxeApplication
import com.synedex.TestFiles
import com.synedex.restart
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class CueControllerTest {
    @Test
    fun aWavOnPadOneIsSetTriggeredAndStopped() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as OxeApplication
        val cues = app.cues
        val engine = app.audioEngine
        val wav = Uri.fromFile(TestFiles.write(app.cacheDir, "Entrada.wav", TestFiles.wav()))
        // importFile returns a job, and join waits for the copy and the engine load.
        cues.importFile(0, wav).join()
        assertNull(cues.message.value)
        val pad = cues.pads.value[0]
        assertTrue(File(cues.dir, pad.file!!).isFile)
        assertTrue(engine.stageSnapshot().cueLoaded)

        val set = pad.copy(name = "Abertura", mode = CueMode.Loop, levelDb = -6f)
        cues.setPad(0, set).join()
        assertTrue(cues.trigger(0))
        assertEquals(1, engine.stageSnapshot().cueActive)
        cues.stopAll()
        assertEquals(0, engine.stageSnapshot().cueActive)
        // The changed pad must come back equal after restart.
        assertEquals(set, restart(app).cues.pads.value[0])

        // The demo has two cue pads.
        cues.importFile(2, wav).join()
        assertTrue(cues.message.value!!.startsWith("Versao demo"))
        assertNull(cues.pads.value[2].file)
    }
}
