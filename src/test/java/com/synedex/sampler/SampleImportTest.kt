/*
 * Imports sampler instruments from three sources: a zip of note-named WAVs, a zip with an SFZ, and
 * a document tree holding FLAC and WAV. Each test then checks the zone mapping, the stored files
 * and verify. The first test also creates a pad that picks the sampler, waits for its engine slot
 * to load, and saves an envelope. TreeProvider serves a cache folder as a document tree, and flac
 * builds a minimal FLAC stream for the conversion path.
 */
package com.synedex.sampler

import com.synedex.AppTestRunner
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.synedex.TestFiles
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SampleImportTest {
    /**
     * Flattens each zone to lowKey, highKey and rootKey for compact assertions.
     */
    private fun SamplerMapping.cells() = zones.map { listOf(it.lowKey, it.highKey, it.rootKey) }

    @Test
    fun aZipOfWavsNamedByNoteBecomesAnInstrumentThatPlaysOnAPadAndKeepsItsEnvelope() {
        val app = app()
        val zip = TestFiles.write(app.cacheDir, "Keys.zip", TestFiles.zip(
            "Keys/Piano_C4.wav" to TestFiles.wav(), "Keys/Piano_C5.wav" to TestFiles.wav(hz = 880.0),
            "Keys/leia.txt" to "x".toByteArray()))
        val info = runBlocking { app.samplers.importZip(Uri.fromFile(zip), "Keys.zip") }.getOrThrow()
            .result!!.instruments.single()
        assertEquals("Keys", info.name)
        // C4 and C5 give roots 60 and 72. The lower zone ends at 66, the midpoint of the two
        // roots, and the upper zone starts at 67; leia.txt adds no zone.
        assertEquals(listOf(listOf(0, 66, 60), listOf(67, 127, 72)), info.mapping.cells())
        assertEquals(emptyList<String>(), app.samplers.verify("Keys"))

        // With no SoundFont in the library a new pad plays the sampler instrument.
        assertEquals("wav:Keys", createPad(app, 0).parts[0].soundFont)
        val slot = app.stage.slotFiles.value.indexOf("wav:Keys")
        waitFor("the sampler in the engine") { app.stage.snapshot.value.slots[slot].loaded }

        val envelope = SamplerEnvelope(attackMs = 20f, releaseMs = 900f, sustain = 0.7f)
        app.stage.setSamplerEnvelope("Keys", envelope)
        waitFor("the envelope saved") { app.samplers.mapping("Keys")?.envelope == envelope }
    }

    @Test
    fun aZipWithAnSfzMapsItsRegions() {
        val app = app()
        // The second region uses a backslash path and a note name for lokey. The mapping shows c4
        // read as 60, the path flattened to samples_hi.wav and ampeg_release 0.5 s as 500 ms.
        // solto_C2.wav, which no region names, adds no zone.
        val sfz = """
            <group> ampeg_release=0.5
            <region> sample=samples/lo.wav lokey=0 hikey=59 pitch_keycenter=48
            <region> sample=samples\hi.wav lokey=c4 hikey=127 pitch_keycenter=72 volume=-6
        """.trimIndent()
        val zip = TestFiles.write(app.cacheDir, "Cordas.zip", TestFiles.zip("Cordas/cordas.sfz" to sfz.toByteArray(),
            "Cordas/samples/lo.wav" to TestFiles.wav(), "Cordas/samples/hi.wav" to TestFiles.wav(hz = 880.0),
            "Cordas/samples/solto_C2.wav" to TestFiles.wav()))
        val mapping = runBlocking { app.samplers.importZip(Uri.fromFile(zip), "Cordas.zip") }.getOrThrow()
            .result!!.instruments.single().mapping
        assertEquals("SFZ", mapping.format)
        assertEquals(listOf(listOf(0, 59, 48), listOf(60, 127, 72)), mapping.cells())
        assertEquals(listOf("samples_lo.wav", "samples_hi.wav"), mapping.files)
        assertEquals(-6f, mapping.zones[1].gainDb)
        assertEquals(500f, mapping.envelope.releaseMs)
    }

    @Test
    fun aFolderThroughADocumentTreeWithFlacBecomesAnInstrument() {
        val app = app()
        TreeProvider.root = File(app.cacheDir, "tree").apply { mkdirs() }
        TestFiles.write(TreeProvider.root, "Flauta/graves/Flute_A4.flac",
            flac(ShortArray(2000) { (9000 * sin(2 * PI * 440 * it / 11025)).toInt().toShort() }))
        TestFiles.write(TreeProvider.root, "Flauta/Flute_A5.wav", TestFiles.wav(hz = 880.0))
        Robolectric.setupContentProvider(TreeProvider::class.java, "test.tree")
        val tree = DocumentsContract.buildTreeDocumentUri("test.tree", "Flauta")
        // Each file's document Uri under the tree gets a stream supplier, so opening it through
        // the shadow resolver returns that file's bytes.
        TreeProvider.root.walk().filter { it.isFile }.forEach { f ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(tree, f.relativeTo(TreeProvider.root).path)) { f.inputStream() }
        }

        val info = runBlocking { app.samplers.import(tree) }.getOrThrow().instruments.single()
        assertEquals("Flauta", info.name)
        // The subfolder name becomes a prefix, and the FLAC is stored as a WAV that keeps its
        // 11025 Hz rate.
        assertEquals(listOf("graves_Flute_A4.wav", "Flute_A5.wav"), info.mapping.files)
        assertEquals(listOf(69, 81), info.mapping.zones.map { it.rootKey })
        val converted = WavHeaderReader.read(File(app.samplers.folder("Flauta"), "graves_Flute_A4.wav"))
        assertEquals(11025, converted.sampleRate)
        assertEquals(emptyList<String>(), app.samplers.verify("Flauta"))
    }

    /** A FLAC of 16-bit mono [pcm] at 11025 Hz: STREAMINFO and one frame with a verbatim subframe. */
    private fun flac(pcm: ShortArray): ByteArray {
        // MSB-first CRC of the given width and polynomial, starting from zero. Each byte is XORed
        // into the top bits, then eight shift steps XOR in poly whenever the top bit is set, and
        // mask keeps width bits.
        fun crc(bytes: ByteArray, width: Int, poly: Int): Int {
            var c = 0
            val mask = (1 shl width) - 1
            for (b in bytes) {
                c = c xor ((b.toInt() and 0xFF) shl (width - 8))
                repeat(8) { c = (if (c and (1 shl (width - 1)) != 0) (c shl 1) xor poly else c shl 1) and mask }
            }
            return c
        }
        val n = pcm.size
        // The 4-byte block header declares length 34, matching what follows: two 2-byte block
        // sizes, 6 zero bytes, the 8-byte long and 16 zero bytes. The long packs 11025 in its top
        // 20 bits, 15 (bits per sample minus one) and the sample count n.
        val info = ByteBuffer.allocate(38).put(byteArrayOf(0x80.toByte(), 0, 0, 34))
            .putShort(n.toShort()).putShort(n.toShort()).put(ByteArray(6))
            .putLong((11025L shl 44) or (15L shl 36) or n.toLong()).put(ByteArray(16)).array()
        // The header ends with n − 1 as a big-endian 16-bit value, which is 1999 for the 2000
        // samples used above.
        val header = byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x70, 0x08, 0, ((n - 1) shr 8).toByte(), (n - 1).toByte())
        val frame = ByteArrayOutputStream().apply {
            write(header); write(crc(header, 8, 0x07)); write(0x02)
            pcm.forEach { write(it.toInt() shr 8); write(it.toInt()) }
        }.toByteArray()
        // The CRC-16 covers the whole frame, including the header's CRC-8, and is appended
        // big-endian.
        val sum = crc(frame, 16, 0x8005)
        return "fLaC".toByteArray() + info + frame + byteArrayOf((sum shr 8).toByte(), sum.toByte())
    }
}

/** Lists the files under [root] as a document tree (ids are paths relative to it); the test registers their streams. */
class TreeProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Answers a children query (last path segment "children") with the folder's sorted entries,
     * and any other query with the one document. Each row follows the projection, so columns
     * missing from the row map come back null; a projection is required.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?,
                       order: String?) = MatrixCursor(arrayOf(*projection!!)).apply {
        val id = DocumentsContract.getDocumentId(uri)
        val files = if (uri.lastPathSegment == "children") File(root, id).listFiles()!!.sorted() else listOf(File(root, id))
        for (f in files) {
            val row = mapOf(Document.COLUMN_DOCUMENT_ID to f.relativeTo(root).path, Document.COLUMN_DISPLAY_NAME to f.name,
                Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "audio/*",
                Document.COLUMN_SIZE to f.length())
            addRow(columnNames.map { row[it] })
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Static, so the provider instance that Robolectric creates sees the folder the test
         * chose; it must be set before setupContentProvider and any query.
         */
        lateinit var root: File
    }
}
