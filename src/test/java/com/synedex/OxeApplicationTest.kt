package com.synedex

import android.content.Context
import android.os.Looper
import com.synedex.audio.EngineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class OxeApplicationTest {
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theAppStartsAndKeepsItsDatabaseAcrossStarts() {
        val app = RuntimeEnvironment.getApplication() as OxeApplication
        listOf(app.stage, app.timbres, app.setlists, app.recordings, app.cues, app.monitor, app.soak)
        assertEquals(EngineState.STOPPED, app.audioEngine.snapshot().state)
        assertFalse(app.license.activated.value)
        app.stage.createBank("Antes de reiniciar")
        waitFor("the new bank") { app.stage.banks.value.any { it.name == "Antes de reiniciar" } }

        // The next start of the process, on the same files.
        val next = OxeApplication()
        ReflectionHelpers.callInstanceMethod<Any>(next, "attachBaseContext",
            ClassParameter.from(Context::class.java, app.baseContext))
        next.onCreate()
        waitFor("the bank after a restart") { next.stage.banks.value.any { it.name == "Antes de reiniciar" } }
    }
}
