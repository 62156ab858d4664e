/*
 * Drives the audio diagnostics screen with Compose UI tests under Robolectric, with the real
 * OxeApplication behind it. Before each test, StandInServer is started. The screen is then
 * composed with document pickers that all answer with one cache file, and with one AppViewModels
 * store that is cleared after the test. Controls are found by their visible Portuguese labels and
 * scrolled into the screen's list before each click. Every check polls with waitFor, because the
 * view model loads, saves and restarts in the background. The backup test exports to the picked
 * file, imports that same file, and confirms the import.
 */
package com.synedex.ui.diagnostics

import com.synedex.ui.AppViewModels
import com.synedex.ui.picker
import com.synedex.AppTestRunner
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.synedex.OxeApplication
import com.synedex.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AUDIO tab's show diagnostics: checklist, session logs, soak test and full backup. */
@RunWith(AppTestRunner::class)
class ShowDiagnosticsTest {
    /**
     * Hosts the composition in a plain ComponentActivity; the screen gets its pickers and view
     * models from the composition locals set in screen().
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The application Robolectric built for this test; its backgroundPlayback, recorder and soak
     * state are what the tests read back after UI actions.
     */
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    /** What the document pickers answer: the same file for save and open. */
    private val picked = File(app.cacheDir, "backup.zip")
    /**
     * Given to the screen as its view model store owner, so its view models live until clear()
     * empties the store after the test.
     */
    private val viewModels = AppViewModels(app)

    /**
     * Polls check until it returns true and fails the test after 20 seconds.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000, check)
    /**
     * True while at least one node contains text; matching is by substring, so a label inside a
     * longer line also counts.
     */
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * A lazy list only composes items near the viewport, so the clickable node must be scrolled to
     * through the list before it can be found at all.
     */
    private fun click(text: String, substring: Boolean = false) {
        // Waits for what the view model loads in the background.
        waitFor { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring) and hasClickAction()) }.isSuccess }
        // The node is now composed; performScrollTo brings it into view before the click is sent.
        rule.onNode(hasText(text, substring) and hasClickAction()).performScrollTo().performClick()
    }

    @Before
    fun screen() {
        // Started before setContent, so it is running when the screen first composes.
        StandInServer.start()
        // The same file answers both the save and the open picker, so the export and the later
        // import use one backup.
        val pickers = picker(picked)
        rule.setContent {
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides pickers,
                LocalViewModelStoreOwner provides viewModels,
            ) { AudioDiagnosticsScreen() }
        }
    }

    @After
    fun clear() = viewModels.viewModelStore.clear()

    @Test
    fun checklistShows() {
        // Runs the checklist again; its three items appear asynchronously, hence the wait rather
        // than an assertion.
        click("VERIFICAR DE NOVO")
        waitFor { shows("Som com a tela apagada") && shows("Espaco livre") && shows("Nao perturbe") }
    }

    @Test
    fun backgroundPlaybackSwitchesOff() {
        // Clicking the row toggles background playback; the wait below expects it to end up off.
        click("Som com a tela apagada", substring = true)
        // Both the application flag and the row's text must change, so the click reached app state
        // and the screen followed it.
        waitFor { !app.backgroundPlayback.value && shows("DESLIGADO: o som para") }
    }

    @Test
    fun aSessionLogOpens() {
        // Puts a warning into the current session log so the problems filter has a line to keep.
        app.recorder.warn("TESTE", "aviso de teste")
        // Opens the log whose label carries the marker (atual).
        click("(atual)", substring = true)
        // With only problems shown, the warning must still appear as level letter, tag and
        // message.
        rule.onNodeWithText("So problemas").performClick()
        waitFor { shows("W TESTE aviso de teste") }
    }

    @Test
    fun exportAllThenImportItBackAndConfirm() {
        // Robolectric writes a file uri through a file descriptor this JDK keeps closed: the
        // saved document goes through a plain stream instead.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.fromFile(picked)) { FileOutputStream(picked) }
        click("EXPORTAR TUDO")
        waitFor { shows("Backup salvo") }
        // A non-empty file shows that the export went through the stream registered above.
        assertTrue(picked.length() > 0)
        // The open picker answers with the same file, so the backup just written is the one
        // offered for import.
        click("IMPORTAR")
        waitFor { shows("Importar este backup?") }

        // The confirmation restarts the app and ends the process: keep this JVM alive.
        System.setSecurityManager(object : SecurityManager() {
            // Permits every other check, so the exit check below is the only one that throws.
            override fun checkPermission(perm: Permission) {}
            // Turns the process exit into a SecurityException that runCatching absorbs.
            override fun checkExit(status: Int): Unit = throw SecurityException("exit $status")
        })
        try {
            // Clicked through its action, so the refused exit reaches this test, not the UI.
            runCatching { rule.onNodeWithText("IMPORTAR E REINICIAR").performSemanticsAction(SemanticsActions.OnClick) }
        } finally {
            // Removed in finally, so the exit refusal lasts only for this click.
            System.setSecurityManager(null)
        }
        // Drains the started activities and keeps the last, which is the restart; last() throws if
        // nothing was started.
        val restart = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals("com.synedex.MainActivity", restart.component?.className)
    }

    @Test
    fun soakTestStartsWithTheChoicesKeptAcrossAScrollAndStops() {
        // Picks the duration and the mute option that the asserts below expect to find in the
        // running test.
        click("10 min")
        click("Sem som na caixa")
        // Scrolled to the top, the soak section leaves the list's composition.
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        // Polled until the soak section has left composition, so the choices must survive being
        // disposed.
        waitFor { !shows("INICIAR TESTE") }
        // click scrolls back down, composing the section again with the kept choices.
        click("INICIAR TESTE")
        waitFor { app.soak.progress.value.running && shows("PARAR TESTE") }
        // The 10 min chip: 10 × 60,000 ms = 600,000 ms.
        assertEquals(10 * 60_000L, app.soak.progress.value.durationMs)
        assertTrue(app.soak.progress.value.muted)
        click("PARAR TESTE")
        // Once stopped, a line about the last test appears.
        waitFor { !app.soak.progress.value.running && shows("Ultimo teste") }
    }
}
