/*
 * Tests the SoundFont library in app.soundFonts: how imports are named and refused, the integrity
 * check, filtering through LibraryFilter by search, favourite and category, and deleting a file
 * that a pad's engine slot holds. Files come from TestFiles, and pads and sounds come from
 * AppTestKit.
 */
package com.synedex.instrument

import com.synedex.AppTestRunner
import android.net.Uri
import com.synedex.TestFiles
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SoundFontLibraryTest {
    @Test
    fun importNamesTheFileRefusesCopiesAndOtherFilesAndTheCheckFindsATruncatedOne() {
        val app = app()
        val sf2 = TestFiles.sf2("Piano")
        val pick = TestFiles.write(app.cacheDir, "pick", sf2)
        val piano = runBlocking { app.soundFonts.import(Uri.fromFile(pick), " .Grand: Piano") }.getOrThrow()
        // The given name " .Grand: Piano" becomes "Grand_ Piano.sf2": the leading space and dot
        // go, the colon becomes an underscore and the extension is added.
        assertEquals("Grand_ Piano.sf2", piano.name)

        val copy = runBlocking { app.soundFonts.import(Uri.fromFile(pick), "Outro.sf2") }
        // The same bytes under another name are refused, and the message names the file already
        // holding them.
        assertTrue(copy.exceptionOrNull()!!.message!!.endsWith("ja esta na biblioteca como Grand_ Piano.sf2"))
        val text = TestFiles.write(app.cacheDir, "notas.sf2", "not a soundfont".toByteArray())
        assertTrue(runBlocking { app.soundFonts.import(Uri.fromFile(text), "notas.sf2") }
            .exceptionOrNull()!!.message!!.contains("nao e um arquivo SoundFont"))

        val cut = TestFiles.write(app.cacheDir, "cut", sf2.copyOf(sf2.size / 2))
        // A file cut in half still imports; only SoundFontIntegrity.check reports it as
        // incomplete.
        val broken = runBlocking { app.soundFonts.import(Uri.fromFile(cut), "Cortado.sf2") }.getOrThrow()
        assertEquals(listOf("Cortado.sf2", "Grand_ Piano.sf2"), app.soundFonts.files.value.map { it.name })
        assertEquals(emptyList<String>(), SoundFontIntegrity.check(File(piano.path)))
        assertTrue(SoundFontIntegrity.check(File(broken.path)).single().startsWith("arquivo incompleto"))
    }

    @Test
    fun favouriteCategoryAndSearchFilterTheLibraryAndDeleteReleasesTheSound() {
        val app = app()
        val piano = soundFont(app, "Grand Piano.sf2", "Piano")
        val pad = soundFont(app, "Warm.sf2", "Pad")
        createPad(app, 0)
        runBlocking { app.stage.setFavorite(pad, true).join(); app.stage.setCategory(pad, "Pad / Synth").join() }
        val meta = app.stage.meta.value
        // Builds the items as LibraryItem values. The category comes from the saved meta, or else
        // is guessed from the file name, and the favourite flag is set only when the meta says so.
        val items = app.soundFonts.files.value.map { f ->
            LibraryItem(f.name, f.name.removeSuffix(".sf2"), SourceKind.SoundFont, f.sizeBytes, "",
                meta[f.name]?.category ?: InstrumentCategories.guess(f.name), meta[f.name]?.favorite == true,
                0L, 0, false, null)
        }
        fun shown(query: String, filter: String) = LibraryFilter.apply(items, query, filter).map { it.key }
        assertEquals(listOf(pad, piano), shown("", LibraryFilter.ALL))
        assertEquals(listOf(pad), shown("", LibraryFilter.FAVORITES))
        assertEquals(listOf(pad), shown("", "Pad / Synth"))
        // Each word of the query must appear in the name, here "pi" and "gr" in Grand Piano.
        assertEquals(listOf(piano), shown("pi gr", LibraryFilter.ALL))
        // The fixed chips come first, then the categories present: Piano as guessed, and Pad /
        // Synth as set above.
        assertEquals(listOf(LibraryFilter.ALL, LibraryFilter.FAVORITES, LibraryFilter.RECENT, "Piano", "Pad / Synth"),
            LibraryFilter.chips(items))

        // The first pad plays the first sound of the library; deleting it frees the engine slot.
        val slot = app.stage.slotFiles.value.indexOf(piano)
        waitFor("the slot in the engine") { app.stage.snapshot.value.slots[slot].loaded }
        // releaseFile reports one slot freed, after which the file can be deleted.
        assertEquals(1, runBlocking { app.stage.releaseFile(piano) })
        runBlocking { app.soundFonts.delete(app.soundFonts.files.value.first { it.name == piano }) }
        assertFalse(piano in app.stage.slotFiles.value)
        assertEquals(listOf(pad), app.soundFonts.files.value.map { it.name })
        waitFor("the slot freed in the engine") { !app.stage.snapshot.value.slots[slot].loaded }
    }
}
