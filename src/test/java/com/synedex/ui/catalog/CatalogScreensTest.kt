/*
 * Drives the catalogue, purchase, code and welcome dialogs and the Sons library screen against
 * StandInServer, which @Before starts for every test. Steps that reach the server or download
 * files are followed by waitFor, up to 20 seconds, on a shown text or on app state. The tests
 * check that a free item and a kit land in the sound font, sampler and bank stores, that a Pix
 * purchase stays pending until paid, and that a wrong code, a restore with nothing to find and a
 * declined welcome leave the app unchanged.
 */
package com.synedex.ui.catalog

import com.synedex.AppTestRunner
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.ui.library.LibraryScreen
import com.synedex.ui.library.LibraryViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class CatalogScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication

    @Before fun server() { StandInServer.start() }

    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000, check)
    /**
     * substring lets a test match a message by a part of it only.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * A getter, so every use reads the current bank list; a kit installs as a bank named "Kit
     * Piano".
     */
    private val kitBank get() = app.stage.banks.value.any { it.name == "Kit Piano" }

    /** The store's catalogue as the stand-in server serves it (the dialogs also start from the bundled one). */
    private fun catalogue() {
        // force makes it fetch again even when a catalogue is already held.
        app.timbres.refresh(force = true)
        // Tests that need kits call this first, so the dialogs work from the served catalogue.
        waitFor { app.timbres.catalog.value.kits.isNotEmpty() }
    }

    @Test
    fun theSonsTabOpensTheCatalogueAndInstallsAFreeItemAndAKit() {
        rule.setContent { LibraryScreen(LibraryViewModel(app)) }
        rule.onNodeWithText("Catalogo").performClick()
        waitFor { shows("Piano Suave (SF2)") }
        // The first Instalar button belongs to the free Piano Suave item.
        rule.onAllNodesWithText("Instalar")[0].performClick()
        waitFor { shows("Piano Suave (SF2) pronto na biblioteca (aba SONS).") }
        // The item is stored as PianoSuave.sf2 in the sound font library.
        assertTrue(app.soundFonts.exists("PianoSuave.sf2"))
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("INSTALADO").assertExists()
        rule.onNodeWithText("BAIXAR KIT").performClick()
        // A kit download both stores its samples in the sampler library and creates the Kit Piano
        // bank, as checked below.
        waitFor { shows("Pronto! O banco \"Kit Piano\"", substring = true) }
        assertTrue(app.samplers.exists("PianoAmostras") && kitBank)
    }

    @Test
    fun aPaidItemsPixPurchaseShowsTheCodeAndStaysPending() {
        rule.setContent { CatalogDialog(onDismiss = {}) }
        // The purchase button lies below the visible part of the list, so the list is scrolled to
        // it first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("COMPRAR COM PIX"))
        rule.onNodeWithText("COMPRAR COM PIX").performClick()
        rule.onNodeWithText("Seu e-mail", substring = true).performTextInput("cliente@example.com")
        rule.onNodeWithText("GERAR PIX").performClick()
        waitFor { shows("Pague R$ 19,90 com Pix no app do seu banco:") }
        rule.onNodeWithText("000201", substring = true).assertExists()
        rule.onNodeWithText("Aguardando o pagamento", substring = true).assertExists()
        // A Pix charge is recorded as pending for the item id as soon as the code is shown.
        assertNotNull(app.pix.pending("cordas-premium"))
        // Closing keeps the charge pending and the item locked, checked once the UI is idle.
        rule.onNodeWithText("FECHAR (continua esperando)").performClick()
        rule.waitForIdle()
        assertNotNull(app.pix.pending("cordas-premium"))
        assertFalse("cordas-premium" in app.timbres.unlocked.value)
    }

    @Test
    fun restoreFindsNothing() {
        rule.setContent { CatalogDialog(onDismiss = {}) }
        rule.onNodeWithText("RECUPERAR COMPRAS").performClick()
        // The restore unlocks nothing.
        waitFor { shows("Nenhuma compra encontrada para este aparelho", substring = true) }
        assertTrue(app.timbres.unlocked.value.isEmpty())
    }

    @Test
    fun aWrongPackCodeIsRefused() {
        catalogue()
        rule.setContent { CatalogDialog(onDismiss = {}) }
        rule.onNodeWithText("TENHO UM CODIGO").performClick()
        rule.onNodeWithText("Codigo").performTextInput("ABCD-EFGH-1234")
        rule.onNodeWithText("DESBLOQUEAR").performClick()
        // The dialog shows exactly the refusal text that unlockAny returns for the same code, and
        // the code entry stays open.
        rule.onNodeWithText(app.timbres.unlockAny("ABCD-EFGH-1234")!!).assertExists()
        rule.onNodeWithText("CODIGO DO PACOTE").assertExists()
        assertTrue(app.timbres.unlocked.value.isEmpty())
    }

    @Test
    fun theWelcomeKitDownloadsAndWalksToTheEnd() {
        // Set only from onDone, so the assertion below shows whether the dialog ran to its end.
        var done = false
        catalogue()
        rule.setContent { WelcomeDialog(onImport = {}, onDone = { done = true }) }
        // The download runs first; the dialog then moves on to the step with "Ligue o teclado".
        rule.onNodeWithText("BAIXAR KIT INICIAL", substring = true).performClick()
        waitFor { shows("Ligue o teclado") }
        assertTrue(kitBank)
        rule.onNodeWithText("PROXIMO").performClick()
        rule.onNodeWithText("COMECAR A TOCAR").performClick()
        assertTrue(done)
    }

    @Test
    fun theWelcomeLaterEndsWithoutDownloading() {
        var done = false
        var imported = false
        rule.setContent { WelcomeDialog(onImport = { imported = true }, onDone = { done = true }) }
        rule.onNodeWithText("AGORA NAO").performClick()
        // Declining ends the dialog without calling onImport and without installing the item or
        // the kit.
        assertTrue(done && !imported)
        assertFalse(kitBank || app.soundFonts.exists("PianoSuave.sf2"))
    }
}
