/*
 * Drives the stage's bank and pad operations through the running app, then checks the resulting
 * flows and the stage database. Stage calls return before their effect lands, so each step is
 * followed by a waitFor on the bank, banks, message or favourites flow before the next call
 * depends on it. The tests cover the bank lifecycle and the refusal to delete the last bank, pad
 * creation, editing, copy and paste, clearing and favourites, and a budget of three pads counted
 * over all banks.
 */
package com.synedex.stage

import com.synedex.AppTestRunner
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class BanksAndPadsTest {
    @Test
    fun banksAreCreatedRenamedDuplicatedOpenedAndDeletedButNeverTheLast() {
        // The fresh app holds exactly one bank, which single() enforces; that bank is deleted
        // later.
        val stage = app().stage
        val first = stage.banks.value.single()
        stage.createBank("Ensaio")
        waitFor("the new bank open") { stage.bank.value?.name == "Ensaio" }
        val id = stage.bank.value!!.id
        // The padding spaces are trimmed: the wait below looks for plain "Show".
        stage.renameBank(id, "  Show  ")
        waitFor("the rename") { stage.banks.value.any { it.id == id && it.name == "Show" } }
        stage.duplicateBank(id)
        // A duplicate is named with " (copia)" appended and becomes the open bank.
        waitFor("the copy open") { stage.bank.value?.name == "Show (copia)" }
        stage.openBank(first.id)
        waitFor("the first bank open") { stage.bank.value?.id == first.id }

        // Deleting the open bank leaves two banks and opens the renamed bank, id, not the copy.
        stage.deleteBank(first.id)
        waitFor("the open bank deleted") { stage.banks.value.size == 2 && stage.bank.value?.id == id }
        stage.deleteBank(stage.banks.value.last().id)
        waitFor("one bank left") { stage.banks.value.map { it.id } == listOf(id) }
        // With id the only bank left, the delete is refused with a message and the list stays as
        // it was.
        stage.deleteBank(id)
        waitFor("the refusal") { stage.message.value == "O ultimo banco nao pode ser apagado" }
        assertEquals(listOf(id), stage.banks.value.map { it.id })
    }

    @Test
    fun anEmptyPadTakesTheFirstSoundAndPadsAreRenamedColouredCopiedClearedAndFavoured() {
        val app = app()
        val stage = app.stage
        // A.sf2 is imported before B.sf2, so its first preset, Piano, is the sound the empty pad
        // takes, and the pad is named after it.
        val sound = soundFont(app, "A.sf2", "Piano", "Strings")
        soundFont(app, "B.sf2", "Organ")
        val pad = createPad(app, 0)
        assertEquals(PartConfig(true, sound, 0, 0, "Piano"), pad.parts[0])
        assertEquals("Piano", pad.name)
        waitFor("the new pad active") { stage.activePad.value == 0 }
        // Pad 5 is still empty, so selecting it is refused.
        assertFalse(stage.selectPad(5))

        stage.renamePad(0, " Intro ")
        stage.setPadColor(0, 3)
        stage.copyPad(0)
        stage.pastePad(1)
        waitFor("the paste") { stage.bank.value!!.pads[1].name == "Intro" }
        // The paste copies the whole pad, name and colour included, so both pads compare equal.
        assertEquals(stage.bank.value!!.pads[0], stage.bank.value!!.pads[1])
        assertEquals(3, stage.bank.value!!.pads[1].color)
        assertTrue(stage.selectPad(1))
        assertEquals(1, stage.activePad.value)
        // Clearing the active pad also leaves no pad active, shown as -1.
        stage.clearPad(1)
        waitFor("the clear") { stage.bank.value!!.pads[1].isEmpty && stage.activePad.value == -1 }

        assertTrue(stage.toggleFavorite(0))
        waitFor("the favourite named") { stage.favorites.value.singleOrNull()?.padName == "Intro" }
        assertTrue(stage.isFavorite(0))
        // Waits until the bank read back from the database equals the in-memory one, so every edit
        // above has been saved.
        waitFor("the saved pads") { stage.database.loadBank(stage.bank.value!!.id) == stage.bank.value }
    }

    /**
     * Two pads in the first bank and one in the second use up the budget of three: a fourth pad, a
     * paste into an empty pad and a copy of the two-pad bank are each refused with a message.
     */
    @Test
    fun theDemoKeepsToItsPadBudgetAcrossBanks() {
        val app = app()
        val stage = app.stage
        soundFont(app, "A.sf2", "Piano")
        createPad(app, 0)
        createPad(app, 1)
        stage.createBank("Dois")
        waitFor("the second bank") { stage.bank.value?.name == "Dois" }
        createPad(app, 0)

        stage.createPad(1)
        waitFor("the refusal") { stage.message.value?.startsWith("Versao demo: ate 3 pads") == true }
        stage.dismissMessage()
        stage.copyPad(0)
        stage.pastePad(2)
        waitFor("the paste refused") { stage.message.value != null }
        stage.dismissMessage()
        stage.duplicateBank(stage.banks.value.first().id)
        waitFor("the copy refused") { stage.message.value != null }
        assertEquals(1, stage.bank.value!!.pads.count { !it.isEmpty })
        assertEquals(2, stage.banks.value.size)
        // usedPads counts over both banks: 2 + 1 = 3.
        assertEquals(3, stage.database.usedPads())
    }
}
