/*
 * Checks that the application builds its components and starts with the engine stopped and no
 * licence activated. It then checks that a bank created in one start is still there after a
 * simulated restart on the same files.
 */
package com.synedex

import com.synedex.audio.EngineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class OxeApplicationTest {
    @Test
    fun theAppStartsAndKeepsItsDatabaseAcrossStarts() {
        val app = RuntimeEnvironment.getApplication() as OxeApplication
        // Reading each property forces it to be built; the list itself is discarded.
        listOf(app.stage, app.timbres, app.setlists, app.recordings, app.cues, app.monitor, app.soak)
        assertEquals(EngineState.STOPPED, app.audioEngine.snapshot().state)
        assertFalse(app.license.activated.value)
        app.stage.createBank("Antes de reiniciar")
        waitFor("the new bank") { app.stage.banks.value.any { it.name == "Antes de reiniciar" } }

        // The next start of the process, on the same files.
        val next = restart(app)
        waitFor("the bank after a restart") { next.stage.banks.value.any { it.name == "Antes de reiniciar" } }
    }
}
