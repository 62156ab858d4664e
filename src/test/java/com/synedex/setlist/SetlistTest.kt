/*
 * Checks setlist editing under the demo limits: one setlist, up to five songs, and a backing track
 * on at most two of them. It covers rename, update, move, remove, persistence across a restart and
 * delete. The second test turns Edition.activated on to reach duplicate and open.
 */
package com.synedex.setlist

import com.synedex.AppTestRunner
import com.synedex.license.Edition
import com.synedex.stage.AppTestKit.app
import com.synedex.restart
import com.synedex.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SetlistTest {
    @Test
    fun setlistsAndSongsAreEditedWithinTheDemoLimits() {
        val app = app()
        val setlists = app.setlists
        val bank = app.stage.bank.value!!.id
        // The name is trimmed, so "  Show " is stored as "Show".
        setlists.create("  Show ")
        waitFor("the new setlist open") { setlists.current.value?.name == "Show" }
        val id = setlists.current.value!!.id
        setlists.create("Outra")
        waitFor("the refusal") { setlists.message.value?.startsWith("Versao demo: 1 setlist") == true }
        setlists.rename(id, "Turne")
        waitFor("the rename") { setlists.setlists.value.single().name == "Turne" }

        for (i in 1..5) {
            // Songs 1 to 3 ask for a track file, but only the first two keep it. The third is
            // still added, with a null trackFile and a message.
            setlists.addSong(Song("M$i", bank, trackFile = if (i <= 3) "t$i.wav" else null))
            waitFor("song $i") { setlists.current.value!!.songs.size == i }
        }
        // Only the text before ". A musica" is compared.
        assertEquals("Versao demo: playback em ate 2 musicas", setlists.message.value?.substringBefore(". A musica"))
        setlists.addSong(Song("M6", bank))
        waitFor("the song limit") { setlists.message.value?.startsWith("Versao demo: ate 5 musicas") == true }
        assertEquals(listOf("t1.wav", "t2.wav", null, null, null), setlists.current.value!!.songs.map { it.trackFile })
        setlists.updateSong(3, Song("M4", bank, mainPad = 2, secondPad = 3, transpose = -2, master = 0.7f, bpm = 90f,
            key = "Am", notes = "capo 2"))
        waitFor("the edit") { setlists.current.value!!.songs[3].bpm == 90f }
        // Taking M4 from index 3 to the front shifts M1 to M3 down, giving M4, M1, M2, M3, M5.
        setlists.moveSong(3, 0)
        waitFor("the move") { setlists.current.value!!.songs.map { it.name } == listOf("M4", "M1", "M2", "M3", "M5") }
        // After the move, index 4 holds M5.
        setlists.removeSong(4)
        waitFor("the removal") { setlists.current.value!!.songs.size == 4 }

        val next = restart(app).setlists
        waitFor("the setlist after a restart") { next.current.value?.name == "Turne" }
        // The restarted controller loads an equal setlist, with the edited song first.
        assertEquals(setlists.current.value, next.current.value)
        assertEquals(Song("M4", bank, 2, 3, -2, 0.7f, 90f, "Am", "capo 2"), next.current.value!!.songs[0])
        next.delete(id)
        waitFor("the delete") { next.setlists.value.isEmpty() }
        assertNull(next.current.value)
    }

    @Test
    fun theFullEditionDuplicatesAndOpensSetlists() {
        val setlists = app().setlists
        Edition.activated = true
        try {
            setlists.create("Show")
            waitFor("the setlist") { setlists.current.value?.name == "Show" }
            val id = setlists.current.value!!.id
            setlists.addSong(Song("Abertura", null, transpose = 1))
            waitFor("the song") { setlists.current.value!!.songs.isNotEmpty() }
            setlists.duplicate(id)
            waitFor("the copy open") { setlists.current.value?.name == "Show (copia)" }
            assertEquals(listOf(Song("Abertura", null, transpose = 1)), setlists.current.value!!.songs)
            setlists.open(id)
            waitFor("the first open") { setlists.current.value?.id == id }
            assertEquals(listOf("Show", "Show (copia)"), setlists.setlists.value.map { it.name })
        } finally {
            // Edition is shared state, so it is reset even when an assertion fails; later tests
            // then still run under demo limits.
            Edition.activated = false
        }
    }
}
