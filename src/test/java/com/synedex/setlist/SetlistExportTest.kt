/*
 * Round-trips a setlist through its JSON export. After the original is deleted, import creates a
 * setlist with a new id and copies each referenced bank under a new id with " (2)" appended to its
 * name. It points the song at the copy and leaves a bankless song with a null bankId.
 */
package com.synedex.setlist

import com.synedex.AppTestRunner
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SetlistExportTest {
    @Test
    fun anExportedSetlistComesBackAsANewSetlistWithNewBanks() {
        val app = app()
        val stage = app.stage
        val setlists = app.setlists
        soundFont(app, "A.sf2", "Piano")
        val pad = createPad(app, 0)
        val bank = stage.bank.value!!
        setlists.create("Show")
        waitFor("the setlist") { setlists.current.value != null }
        val id = setlists.current.value!!.id
        setlists.addSong(Song("Abertura", bank.id, transpose = -2, bpm = 90f, key = "D", notes = "intro"))
        waitFor("the first song") { setlists.current.value!!.songs.size == 1 }
        // The bankless song makes the import report one bank, copied for the first song only.
        setlists.addSong(Song("Sem banco", null))
        waitFor("the songs") { setlists.current.value!!.songs.size == 2 }

        val json = File(app.cacheDir, "show.json")
        var exported: Boolean? = null
        setlists.export(id, json.outputStream()) { exported = it }
        waitFor("the export") { exported != null }
        assertEquals(true, exported)
        setlists.delete(id)
        waitFor("the delete") { setlists.setlists.value.isEmpty() }

        setlists.import(json.inputStream())
        waitFor("the import") { setlists.message.value != null }
        assertEquals("Setlist \"Show\" importada (2 musicas, 1 bancos)", setlists.message.value)
        assertEquals("Show", setlists.current.value!!.name)
        val songs = setlists.current.value!!.songs
        assertNotEquals(id, setlists.current.value!!.id)
        assertEquals(listOf("Abertura", "Sem banco"), songs.map { it.name })
        // Every field except bankId survives the round trip unchanged.
        assertEquals(Song("Abertura", songs[0].bankId, transpose = -2, bpm = 90f, key = "D", notes = "intro"), songs[0])
        assertEquals(null, songs[1].bankId)
        val copy = stage.database.loadBank(songs[0].bankId!!)!!
        assertNotEquals(bank.id, copy.id)
        assertEquals("${bank.name} (2)", copy.name)
        // The copy's first pad equals the pad made on the original bank.
        assertEquals(pad, copy.pads[0])
        // loadBank finds the copy at once, while the banks list needs a wait before it shows it.
        waitFor("the new bank listed") { stage.banks.value.any { it.id == copy.id } }
    }
}
