/*
 * Compose UI tests for the setlist editing screen under Robolectric. Two OxeApplication helpers
 * build Banco A here, and the live screen tests use them too. The tests share one SetlistViewModel
 * built on the test's application. showWithBank creates the bank and a setlist named Show, adds
 * songs through the view model, and only then composes SetlistScreen. Document pickers are
 * answered through the activity's shadow by answerPicker, which checks the intent's action before
 * returning a file URI. On every poll, waits idle the main looper for 20 ms, so the view model's
 * background work reaches the screen.
 */
package com.synedex.ui.setlist

import com.synedex.AppTestRunner
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.synedex.OxeApplication
import com.synedex.TestFiles
import com.synedex.setlist.Song
import com.synedex.stage.PadScene
import com.synedex.stage.PartConfig
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Creates and opens "Banco A", whose first three pads have a sound; [bankA] gives its id once made. */
internal fun OxeApplication.createBankA() {
    // One enabled part playing the Piano preset of piano.sf2; each sounding pad has it first,
    // followed by three default parts.
    val part = PartConfig(enabled = true, soundFont = "piano.sf2", presetName = "Piano")
    // Three named pads, Piano, Cordas and Baixo, at indices 0, 1 and 2.
    val pads = listOf("Piano", "Cordas", "Baixo").map { PadScene(it, parts = listOf(part) + List(3) { PartConfig() }) }
    // Thirteen empty pads bring the bank to sixteen.
    stage.createBankWithPads("Banco A", pads + List(13) { PadScene() })
}

/**
 * Null until a bank named Banco A exists; if there are several, the first is taken.
 */
internal fun OxeApplication.bankA(): Long? = stage.banks.value.firstOrNull { it.name == "Banco A" }?.id

@RunWith(AppTestRunner::class)
class SetlistScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val vm = SetlistViewModel(app)

    private fun waitFor(check: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); check() }

    /**
     * Exact-text match unless substring is asked for.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun songs() = vm.current.value?.songs.orEmpty()

    /** A bank whose first pads have a sound, and a setlist named "Show" holding [withSongs] of it. */
    private fun showWithBank(vararg withSongs: (Long) -> Song): Long {
        app.createBankA()
        vm.create("Show")
        waitFor { app.bankA() != null && vm.current.value != null }
        val bankId = app.bankA()!!
        // Each factory gets the bank id, so songs can name a bank that is known only after
        // creation.
        withSongs.forEach { vm.addSong(it(bankId)) }
        // Waits until every song is in the current setlist before the screen is shown.
        waitFor { songs().size == withSongs.size }
        // The trailing lambda is the go-live callback; here it does nothing.
        rule.setContent { SetlistScreen(vm) {} }
        return bankId
    }

    /** Answers the document picker the screen opened with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        // The last activity the test activity started for a result, which is the picker the screen
        // opened.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // Confirms that the screen asked to open or to create a document, as expected.
        assertEquals(action, started.intent.action)
        // Delivers RESULT_OK with uri as the data, as a picker would.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun menu(item: String) {
        // The setlist's name opens its menu, so a current setlist is needed.
        rule.onNodeWithText(vm.current.value!!.name).performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun createRenameDuplicateAndDeleteASetlist() {
        rule.setContent { SetlistScreen(vm) {} }
        // Accepting the default name gives "Show 1".
        rule.onNodeWithText("NOVA SETLIST").performClick()
        rule.onNodeWithText("OK").performClick()
        waitFor { vm.current.value?.name == "Show 1" }

        menu("Renomear")
        // The rename dialog's only text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("Ensaio")
        rule.onNodeWithText("OK").performClick()
        waitFor { vm.all.value.map { it.name } == listOf("Ensaio") }

        // The demo edition keeps one setlist, so duplicating it is refused with the upgrade note.
        menu("Duplicar")
        waitFor { shows("Versao demo: 1 setlist", substring = true) }
        rule.onNodeWithText("OK").performClick()
        // Still one setlist after the refusal.
        assertEquals(1, vm.all.value.size)

        menu("Excluir")
        rule.onNodeWithText("APAGAR").performClick()
        waitFor { vm.all.value.isEmpty() && vm.current.value == null }
        // With no setlists left, the create button is shown again.
        waitFor { shows("NOVA SETLIST") }
    }

    @Test
    fun addEditReorderAndDeleteSongs() {
        val bankId = showWithBank()
        rule.onNodeWithText("+ MUSICA").performClick()
        // The text field labelled Nome.
        rule.onNode(hasSetTextAction() and hasText("Nome")).performTextInput("Abertura")
        // Choosing the bank lists its pads for both the main and the second pad, so "2  Cordas"
        // appears twice; the second one sets the second pad.
        rule.onNodeWithText("Banco A").performClick()
        waitFor { rule.onAllNodesWithText("2  Cordas").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("2  Cordas")[1].performClick()
        // Two half-step presses give a transpose of +2.
        repeat(2) { rule.onNodeWithText("+").performScrollTo().performClick() }
        rule.onNode(hasSetTextAction() and hasText("BPM")).performScrollTo().performTextInput("96")
        rule.onNodeWithText("SALVAR").performClick()
        waitFor { songs().size == 1 }
        // Pads are stored zero-based and shown one-based: mainPad 0 and secondPad 1 read as pad 1
        // / 2 below.
        val added = Song("Abertura", bankId, mainPad = 0, secondPad = 1, transpose = 2, bpm = 96f)
        assertEquals(listOf(added), songs())
        rule.onNodeWithText("Banco A - pad 1 / 2  |  96 BPM - +2").assertExists()

        // Matched in the unmerged tree, where the song name is its own text node; the click opens
        // the song editor.
        rule.onNodeWithText("Abertura", useUnmergedTree = true).performClick()
        rule.onNode(hasSetTextAction() and hasText("Nome")).performTextReplacement("Abertura ao vivo")
        rule.onNodeWithText("SALVAR").performClick()
        // Only the name changes; the other fields are kept.
        waitFor { songs() == listOf(added.copy(name = "Abertura ao vivo")) }

        vm.addSong(Song("Final", bankId))
        waitFor { songs().size == 2 }
        // Descer on the first row moves Abertura ao vivo below Final.
        rule.onAllNodesWithText("Descer")[0].performClick()
        waitFor { songs().map { it.name } == listOf("Final", "Abertura ao vivo") }

        rule.onNodeWithText("Abertura ao vivo", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Excluir").performClick()
        rule.onNodeWithText("APAGAR").performClick()
        waitFor { songs().map { it.name } == listOf("Final") }
    }

    @Test
    fun attachAWavAsTheBackingTrack() {
        // A song with no track yet, opened in the editor below.
        showWithBank({ Song("Abertura", it) })
        val wav = TestFiles.write(app.cacheDir, "base.wav", TestFiles.wav(seconds = 2.0))
        rule.onNodeWithText("Abertura", useUnmergedTree = true).performClick()
        rule.onNodeWithText("ESCOLHER AUDIO").performScrollTo().performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(wav))
        // Once read, the picked track's length shows as 0:02 for two seconds.
        waitFor { shows("(0:02)", substring = true) }
        rule.onNodeWithText("SALVAR").performClick()
        waitFor { songs().single().trackFile != null }
        // The stored name is relative to app.tracks.dir, and the copy must match the picked WAV
        // byte for byte.
        val file = File(app.tracks.dir, songs().single().trackFile!!)
        assertTrue(file.readBytes().contentEquals(wav.readBytes()))
    }

    @Test
    fun exportToADocumentAndImportItBack() {
        // Non-default pad, transpose and BPM, so the round trip below checks each one.
        showWithBank({ Song("Abertura", it, mainPad = 1, transpose = -3, bpm = 120f) })
        val doc = File(app.cacheDir, "show.json")
        menu("Exportar")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(doc))
        // Export runs in the background; the wait is for bytes in the file.
        waitFor { doc.length() > 0 }

        // The demo edition keeps one setlist, so the exported one is deleted before the import.
        vm.delete(vm.current.value!!.id)
        // With no setlist, the selector shows nenhuma, which opens the chooser with the import
        // entry.
        waitFor { vm.all.value.isEmpty() && shows("nenhuma") }
        rule.onNodeWithText("nenhuma").performClick()
        rule.onNodeWithText("Importar (.json ou .als)").performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(doc))
        // A message is set once the import ends.
        waitFor { vm.current.value?.name == "Show" && vm.message.value != null }
        val song = songs().single()
        assertEquals(listOf("Abertura", 1, -3, 120f), listOf(song.name, song.mainPad, song.transpose, song.bpm))
        // The imported song points to a bank named Banco A (2), not the existing Banco A.
        assertEquals("Banco A (2)", app.stage.banks.value.first { it.id == song.bankId }.name)
        rule.onNodeWithText("Setlist \"Show\" importada", substring = true).assertExists()
    }
}
