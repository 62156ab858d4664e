/*
 * Drives the main activity through one long scenario: the welcome dialog, each section screen, the
 * panic button, the DEMO badge, live mode from a setlist, and an activity recreation. Most checks
 * read visible text from the Compose semantics tree. Where a click should reach the app, the test
 * checks the application's own objects instead, such as the engine's MIDI counters and the current
 * setlist.
 */
package com.synedex

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synedex.setlist.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainActivityTest {
    /**
     * Runs before the rule below is built, so viewModel() picks up this test's application instead
     * of one kept from an earlier test.
     */
    init { forgetTheFirstApplication() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as OxeApplication

    /**
     * Substring matching, so a label counts even inside a longer text, and one match is enough.
     */
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theSectionsPanicDemoBadgeWelcomeAndLiveMode() {
        // First start: the welcome dialog, once.
        assertTrue(shows("Bem-vindo"))
        rule.onNodeWithText("AGORA NAO").performClick()
        rule.waitForIdle()
        assertTrue(!shows("Bem-vindo") && !app.timbres.needsWelcome)

        // It opens on PALCO; each section shows its screen.
        assertTrue(shows("BANCO"))
        // A label may match several nodes, so the first match is clicked.
        rule.onAllNodesWithText("SETLIST")[0].performClick()
        assertTrue(shows("AO VIVO"))
        rule.onAllNodesWithText("SONS")[0].performClick()
        assertTrue(shows("Importar arquivo"))
        rule.onAllNodesWithText("MIDI")[0].performClick()
        assertTrue(shows("Controladores MIDI"))
        rule.onAllNodesWithText("AUDIO")[0].performClick()
        assertTrue(shows(AUDIO_TEXT))

        // PÂNICO reaches the engine.
        val panics = app.audioEngine.midiSnapshot().panics
        rule.onAllNodesWithText("PÂNICO")[0].performClick()
        rule.waitForIdle()
        // The count is read before the click, so exactly one more panic must be recorded.
        assertEquals(panics + 1, app.audioEngine.midiSnapshot().panics)

        // The DEMO badge leads to AUDIO.
        rule.onAllNodesWithText("PALCO")[0].performClick()
        rule.onNodeWithText("DEMO").performClick()
        assertTrue(shows(AUDIO_TEXT))

        // Live mode opens from SETLIST and closes back to the sections.
        app.setlists.create("Show")
        // The setlist changes are observed through current, so the test waits up to 10 s for each
        // one to appear before using the screen.
        rule.waitUntil(10_000) { app.setlists.current.value != null }
        app.setlists.addSong(Song("Abertura", null))
        rule.onAllNodesWithText("SETLIST")[0].performClick()
        rule.waitUntil(10_000) { app.setlists.current.value?.songs?.isNotEmpty() == true }
        rule.onAllNodesWithText("AO VIVO", substring = true)[0].performClick()
        assertTrue(shows("Travar"))
        rule.onNodeWithText("< Inicio").performClick()
        assertTrue(shows("PALCO"))

        // The next start shows no welcome.
        rule.activityRule.scenario.recreate()
        assertTrue(!shows("Bem-vindo"))
    }

    private companion object {
        const val AUDIO_TEXT = "Versao demo"
    }
}
