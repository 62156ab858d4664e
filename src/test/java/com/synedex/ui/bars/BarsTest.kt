/*
 * Renders the metronome, cue, record and update bars alone in a bare activity over the shared app,
 * clicks them as a user would, and checks both the text shown and the app state they drive. Each
 * bar is wired to the app's own flows and view models, so a click runs through the stage, cue,
 * recording or updater code to the engine or StandInServer. waitFor polls for up to 10 seconds
 * until the effect shows.
 */
package com.synedex.ui.bars

import com.synedex.ui.picker
import com.synedex.AppTestRunner
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.TestFiles
import com.synedex.ui.components.MetronomeBar
import com.synedex.ui.cues.CueBar
import com.synedex.ui.cues.CueViewModel
import com.synedex.ui.recording.RecordBar
import com.synedex.ui.recording.RecordViewModel
import com.synedex.ui.update.UpdateDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BarsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The application Robolectric created for this test; the bars and view models below all work
     * on it.
     */
    private val app = RuntimeEnvironment.getApplication() as OxeApplication

    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun metronomeBarChangesBpmAndStartsTheClick() {
        val stage = app.stage
        rule.setContent {
            // Collecting the stage flows makes the bar recompose on each settings change and
            // engine snapshot.
            val settings by stage.metronome.collectAsState()
            val snap by stage.snapshot.collectAsState()
            MetronomeBar(settings, snap.metronomeRunning, snap.metronomeBeat, snap.metronomeCountIn,
                onSettings = stage::setMetronome, onRunning = { stage.setMetronomeRunning(it) },
                onCountIn = { stage.countIn() })
        }
        val bpm = stage.metronome.value.bpm
        rule.onNodeWithText("+").performClick()
        // The label shows the bpm as a whole number, here one above the starting value.
        rule.onNodeWithText("${bpm.toInt() + 1} BPM").assertExists()
        assertEquals(bpm + 1, stage.metronome.value.bpm)
        rule.onNodeWithText("▶ CLIQUE").performClick()
        waitFor { shows("■ PARAR") }
    }

    @Test
    fun cueBarImportsAWavThroughItsEditorAndTriggersIt() {
        val wav = TestFiles.write(app.cacheDir, "vinheta.wav", TestFiles.wav())
        rule.setContent {
            // picker answers every document launch with the wav, so ESCOLHER AUDIO imports it
            // without a system dialog.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(wav)) { CueBar(model = CueViewModel(app)) }
        }
        rule.onNodeWithText("⚙").performClick()
        rule.onAllNodesWithText("ESCOLHER AUDIO")[0].performClick()
        // The import runs in the background; busy clears once pad 0 holds the file.
        waitFor { app.cues.pads.value[0].file != null && !app.cues.busy.value }
        rule.onNodeWithText("FECHAR").performClick()
        // The cue button reads its number, 1, followed by the pad's name.
        rule.onNodeWithText("1 ${app.cues.pads.value[0].name}").performClick()
        // cueActive is a bit set with bit 0 for the first cue; the infix and binds tighter than
        // !=.
        waitFor { app.stage.snapshot.value.cueActive and 1 != 0 }
    }

    @Test
    fun recordBarRecordsAndListsTheFile() {
        rule.setContent { RecordBar(vm = RecordViewModel(app)) }
        rule.onNodeWithText("● REC").performClick()
        waitFor { shows("■ PARAR") }
        // Lets the recording run for 200 ms before it is stopped.
        Thread.sleep(200)
        rule.onNodeWithText("■ PARAR").performClick()
        waitFor { app.recordings.files.value.isNotEmpty() }
        rule.onNodeWithText("GRAVACOES").performClick()
        // The list shows the file name without its extension, two spaces and the format.
        val name = app.recordings.files.value[0].name.substringBeforeLast('.')
        rule.onNodeWithText("$name  (WAV)").assertExists()
    }

    @Test
    fun updateDialogOffersAFoundUpdate() {
        StandInServer.start()
        rule.setContent { UpdateDialog(app.updater) }
        // check(force = true) asks StandInServer for an update; the non-null result is the offer
        // whose version the dialog must show.
        val info = runBlocking { app.updater.check(force = true) }!!
        rule.onNodeWithText("Nova versao do SyneDex: ${info.versionName}").assertExists()
        rule.onNodeWithText("ATUALIZAR").assertExists()
        // Declining hides the offer, so the ATUALIZAR button is gone.
        rule.onNodeWithText("AGORA NAO").performClick()
        rule.onNodeWithText("ATUALIZAR").assertDoesNotExist()
    }
}
