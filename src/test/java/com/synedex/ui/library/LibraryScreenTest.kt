/*
 * Compose UI tests for the SoundFont library screen under Robolectric, backed by the real
 * application and a fresh LibraryViewModel in each test. SoundFonts reach the library in one of
 * two ways. The first is the import picker, answered with a generated SF2 file. The second is
 * screenWith, which calls app.soundFonts.import directly before the screen is composed. Each test
 * then works the list through its visible labels and waits for both application state
 * (soundFonts.files, stage.meta) and shown text to change. Together the tests cover import,
 * filtering, favourites, deletion and verification.
 */
package com.synedex.ui.library

import com.synedex.ui.picker
import com.synedex.AppTestRunner
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synedex.OxeApplication
import com.synedex.TestFiles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class LibraryScreenTest {
    /**
     * Hosts the composition in a plain ComponentActivity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication

    /**
     * Polls check and fails the test after 10 seconds.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * Whole-text match: a name shown only inside a longer line does not count.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Puts SoundFonts in the library the way a finished import leaves them, then shows the screen. */
    private fun screenWith(vararg names: String) {
        // File i gets i + 1 presets named P0 to Pi: with two names, the first has P0 and the
        // second has P0 and P1.
        names.forEachIndexed { i, name ->
            val file = TestFiles.write(app.cacheDir, name, TestFiles.sf2(*Array(i + 1) { "P$it" }))
            // runBlocking finishes each import before the screen exists, and getOrThrow fails the
            // test on an import error.
            runBlocking { app.soundFonts.import(Uri.fromFile(file), name).getOrThrow() }
        }
        rule.setContent { LibraryScreen(LibraryViewModel(app)) }
        // Rows show names without .sf2; waiting on each means every row is listed before the test
        // acts.
        names.forEach { name -> waitFor { shows(name.removeSuffix(".sf2")) } }
    }

    @Test
    fun importsASoundFontThroughThePickerAndListsIt() {
        // A one-preset SoundFont that the picker hands back when the import button asks for a
        // file.
        val sf2 = TestFiles.write(app.cacheDir, "Teste.sf2", TestFiles.sf2("Piano"))
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(sf2)) { LibraryScreen(LibraryViewModel(app)) }
        }
        // With an empty library, the empty message and the FluidSynth mention are shown.
        rule.onNodeWithText("Nenhum instrumento", substring = true).assertExists()
        rule.onNodeWithText("FluidSynth", substring = true).assertExists()
        rule.onNodeWithText("Importar arquivo").performClick()
        // Import runs in the background; the stored name is then read from the library's own list.
        waitFor { app.soundFonts.files.value.size == 1 }
        val name = app.soundFonts.files.value[0].name
        waitFor { shows(name.removeSuffix(".sf2")) }
        // The success message names the stored file.
        rule.onNodeWithText("Importado: $name", substring = true).assertExists()
    }

    @Test
    fun searchAndCategoryChipsFilterTheList() {
        // The waits below expect Strings alone under Cordas and Grand alone under the search pia.
        screenWith("Grand.sf2", "Strings.sf2")
        rule.onAllNodesWithText("Cordas")[0].performClick() // the chip; the row names its category too
        // The category chip hides Grand.
        waitFor { !shows("Grand") }
        rule.onNodeWithText("Strings").assertExists()
        rule.onNodeWithText("Todos").performClick()
        rule.onNodeWithText("Buscar").performTextInput("pia")
        waitFor { !shows("Strings") }
        rule.onNodeWithText("Grand").assertExists()
    }

    @Test
    fun theStarMakesAFavourite() {
        screenWith("Grand.sf2")
        // The empty star toggles the favourite; afterwards, stage.meta must mark Grand.sf2 and a
        // filled star must be shown.
        rule.onNodeWithText("\u2606").performClick()
        waitFor { app.stage.meta.value["Grand.sf2"]?.favorite == true }
        waitFor { shows("\u2605") }
    }

    @Test
    fun deleteAsksAndRemovesTheFile() {
        screenWith("Grand.sf2")
        // Opens the row's overflow menu.
        rule.onNodeWithText("\u22EE").performClick()
        rule.onNodeWithText("Excluir").performClick()
        rule.onNodeWithText("Remover Grand?").assertExists()
        // Confirms in the dialog, which names the file without its suffix.
        rule.onNodeWithText("Remover").performClick()
        waitFor { shows("Grand removido.") }
        // After the removal message, the library's file list is empty and the empty message is
        // back.
        assertTrue(app.soundFonts.files.value.isEmpty())
        rule.onNodeWithText("Nenhum instrumento", substring = true).assertExists()
    }

    @Test
    fun verifyChecksEveryFile() {
        screenWith("Grand.sf2")
        // Checks every file; with one file, the summary counts one intact instrument.
        rule.onNodeWithText("VERIFICAR").performClick()
        waitFor { shows("Biblioteca verificada: 1 instrumento(s) integros.") }
        // Each row also gets its own result.
        rule.onNodeWithText("-  integro", substring = true).assertExists()
        // Dismissing the result dialog removes the summary.
        rule.onNodeWithText("OK").performClick()
        waitFor { !shows("Biblioteca verificada: 1 instrumento(s) integros.") }
    }
}
