/*
 * Compose UI tests for the stage screen under Robolectric, with the application's stage object as
 * the source of truth. Each test imports a generated SoundFont through app.soundFonts, composes
 * StageScreen inside OxeTheme, and waits until a bank is open. It then acts through labels,
 * content descriptions and semantics actions. After that it waits for stage state to change: the
 * bank, the bank list, pads, master level, reverb and the engine snapshot. waitFor is a
 * hand-written loop that alternates waitForIdle with a 20 ms real-time sleep and fails with a
 * named message after 20 seconds.
 */
package com.synedex.ui.stage

import com.synedex.AppTestRunner
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.synedex.OxeApplication
import com.synedex.forgetTheFirstApplication
import com.synedex.TestFiles
import com.synedex.ui.theme.OxeTheme
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The PALCO tab through StageScreen, its real view model and the app over the engine stand-in.
 * The mixer and the bars scroll sideways on a phone's width, so their buttons are pressed through
 * their click action.
 */
@RunWith(AppTestRunner::class)
class StageScreenTest {
    /**
     * Hosts the composition in a plain ComponentActivity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val stage = app.stage
    /**
     * The getter reads the open bank on every use, so checks see the latest pad; it throws if no
     * bank is open.
     */
    private val pad0 get() = stage.bank.value!!.pads[0]
    /**
     * Only sliders inside a dialog, found by their SetProgress action, so the screen's own sliders
     * are left out.
     */
    private val dialogSliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog())

    @Before
    fun forgetTheFirstApp() = forgetTheFirstApplication()

    /**
     * Each round lets Compose go idle and then sleeps 20 ms of real time; on timeout the error
     * names what was awaited.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            // The parameter takes no arguments, so this call resolves to the standard library's
            // check and throws IllegalStateException once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** Imports a SoundFont with these presets and shows the screen once the bank is open. */
    private fun start(vararg presets: String = arrayOf("Piano")) {
        val file = TestFiles.write(app.cacheDir, "Teste.sf2", TestFiles.sf2(*presets))
        // Blocks until the import finishes and throws if it fails, so the SoundFont is in place
        // before the screen is composed.
        runBlocking { app.soundFonts.import(Uri.fromFile(file), "Teste.sf2").getOrThrow() }
        rule.setContent { OxeTheme { StageScreen() } }
        // The bank is loaded asynchronously after composition.
        waitFor("the bank") { stage.bank.value != null }
    }

    private fun createPad() {
        // The first pad, still empty, is labelled Pad 1.
        rule.onNodeWithText("Pad 1").performClick()
        // Tapping an empty pad fills it and makes it the active pad.
        waitFor("the new pad") { !pad0.isEmpty && stage.activePad.value == 0 }
    }

    private fun bankMenu(item: String) {
        rule.onNodeWithText("BANCO ⋮").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun tappingAnEmptyPadCreatesItFromTheSoundFont() {
        start()
        createPad()
        // Named after the SoundFont's first preset, with the imported file in its first part.
        check(pad0.name == "Piano" && pad0.parts[0].soundFont == "Teste.sf2")
        // Once the pad has a sound, its empty label is gone.
        rule.onNodeWithText("Pad 1").assertDoesNotExist()
    }

    @Test
    fun aBankIsCreatedRenamedAndDeleted() {
        start()
        bankMenu("Novo banco")
        rule.onNode(hasSetTextAction()).performTextInput("Ensaio")
        rule.onNodeWithText("OK").performClick()
        waitFor("the new bank open") { stage.bank.value?.name == "Ensaio" }
        bankMenu("Renomear")
        rule.onNode(hasSetTextAction()).performTextReplacement("Show")
        rule.onNodeWithText("OK").performClick()
        // Banco 1 is the bank open at start, and the new bank follows it.
        waitFor("the renamed bank") { stage.banks.value.map { it.name } == listOf("Banco 1", "Show") }
        bankMenu("Apagar")
        rule.onNodeWithText("APAGAR").performClick()
        // Deleting the open bank falls back to Banco 1.
        waitFor("the bank gone") { stage.banks.value.map { it.name } == listOf("Banco 1") && stage.bank.value?.name == "Banco 1" }
    }

    @Test
    fun aPadIsRenamedAndColoured() {
        start()
        createPad()
        // onFirst takes the pad, because the mixer channel also shows Piano; the long press opens
        // the pad menu.
        rule.onAllNodesWithText("Piano").onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Renomear").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Baixo")
        rule.onNodeWithText("OK").performClick()
        waitFor("the new name") { pad0.name == "Baixo" }
        rule.onNodeWithText("Baixo").performTouchInput { longClick() }
        rule.onNodeWithText("Cor").performClick()
        // Colour choices are described one-based: Cor 4 stores colour index 3.
        rule.onNodeWithContentDescription("Cor 4").performClick()
        waitFor("the new colour") { pad0.color == 3 }
    }

    @Test
    fun aPartTakesAPresetAVolumeAndAnEqBand() {
        start("Piano", "Strings")
        createPad()
        // The mixer channel's button (the pad itself is the first "Piano").
        rule.onAllNodesWithText("Piano")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("SOM").performClick()
        // Picks the SoundFont's second preset for part 0.
        rule.onNodeWithText("Strings").performClick()
        waitFor("the preset") { pad0.parts[0].presetName == "Strings" }
        rule.onNodeWithText("MIX / EQ").performClick()
        // The mix tab's sliders in order: volume, pan, trim, then the low band.
        rule.onAllNodes(dialogSliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // Index 3 is the low band; the value passed, 6, is read back as eqLow.
        rule.onAllNodes(dialogSliders)[3].performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        waitFor("the mix in the bank") { pad0.parts[0].volume == 0.5f && pad0.parts[0].eqLow == 6f }
    }

    @Test
    fun masterLevelAndReverb() {
        start()
        // The master slider is found by its description and must store exactly 0.5.
        rule.onNodeWithContentDescription("Master").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor("the master level") { stage.master.value == 0.5f }
        // Clicked through its action, since the bar scrolls sideways.
        rule.onNodeWithText("EFEITOS").performSemanticsAction(SemanticsActions.OnClick)
        // The effects dialog's first slider is the reverb level.
        rule.onAllNodes(dialogSliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        waitFor("the reverb level") { stage.reverb.value.level == 0.7f }
    }

    @Test
    fun theMetronomeStarts() {
        start()
        // Clicked through its action, like the other bar buttons.
        rule.onNodeWithText("▶ CLIQUE").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("the running click") { stage.snapshot.value.metronomeRunning }
        // Running, the button turns into a stop button.
        waitFor("the stop button") { rule.onAllNodesWithText("■ PARAR").fetchSemanticsNodes().isNotEmpty() }
    }
}
