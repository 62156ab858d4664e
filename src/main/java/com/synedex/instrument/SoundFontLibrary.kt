package com.synedex.instrument

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-private SoundFont library (filesDir/soundfonts/). Import copies a user-picked SF2 in (streamed,
 * with space check and .part+rename for integrity), content-fingerprint deduplicates, and reads the
 * instrument that was selected via the old file-manager picker.
 */
class SoundFontLibrary(private val context: Context) {

    private companion object {
        const val HEADER_BYTES = 64
        const val FREE_SPACE_MARGIN = 50 * 1024 * 1024L
    }

    val dir: File = File(context.filesDir, "soundfonts").apply { mkdirs() }

    // Serializes import / delete: two concurrent imports would collide on the same
    // <name>.part file and mis-fire the space check.
    private val mutex = Mutex()

    private val _files = MutableStateFlow<List<SoundFontFile>>(emptyList())
    val files: StateFlow<List<SoundFontFile>> = _files.asStateFlow()

    init { refreshFiles() }

    fun fileFor(name: String) = File(dir, name)
    fun exists(name: String) = fileFor(name).isFile

    /**
     * Import a picked SoundFont. Returns the imported entry, or a failure with a user-facing reason.
     * Streams to a .part file with a space check and validates the SoundFont header before committing.
     */
    suspend fun import(uri: Uri, name: String? = null): Result<SoundFontFile> =
        withContext(Dispatchers.IO) {
            mutex.withLock {
            val resolver = context.contentResolver
            var displayName = name ?: "soundfont.sf2"
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        // A provider display name overrides the name argument.
                        c.getString(0)?.let { displayName = it }
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
            // Skipped when the provider reports no size (-1) or zero. Otherwise the file plus a 50
            // MiB margin must fit: a 100 MiB file needs 150 MiB usable.
            if (size > 0 && dir.usableSpace < size + FREE_SPACE_MARGIN) {
                return@withLock Result.failure(IOException("Espaco insuficiente para importar $displayName"))
            }
            val target = File(dir, SoundFontFormat.safeFileName(displayName))
            val part = File(dir, target.name + ".part")
            try {
                resolver.openInputStream(uri)?.use { input ->
                    val header = ByteArray(HEADER_BYTES)
                    val n = input.readNBytesCompat(header)
                    // Trimmed to n so a file shorter than the header is checked only on the bytes
                    // actually read.
                    if (!SoundFontFormat.isSoundFontHeader(header.copyOf(n))) {
                        return@withLock Result.failure(IOException("$displayName nao e um arquivo SoundFont (SF2)"))
                    }
                    // SF3 (compressed samples) isn't supported yet, so reject it here with a clear reason.
                    if (SoundFontFormat.majorVersion(header.copyOf(n)) == 3) {
                        return@withLock Result.failure(IOException("$displayName e SF3 (amostras comprimidas): ainda nao suportado, use SF2"))
                    }
                    part.outputStream().use { out ->
                        out.write(header, 0, n)
                        input.copyTo(out, 64 * 1024)
                    }
                } ?: return@withLock Result.failure(IOException("Nao foi possivel abrir $displayName"))
                val fp = SoundFontIntegrity.fingerprint(part)
                // Only same-length files are fingerprinted, so hashing is paid just for real
                // candidates. This runs before the target is replaced, so re-importing identical
                // content under the same name fails as a duplicate.
                val dup = (dir.listFiles { f -> f.isFile && !f.name.endsWith(".part")
                        && f.length() == part.length() } ?: emptyArray())
                    .firstOrNull { SoundFontIntegrity.fingerprint(it) == fp }
                if (dup != null) return@withLock Result.failure(IOException("$displayName ja esta na biblioteca como ${dup.name}"))
                if (target.exists() && !target.delete()) throw IOException("Nao foi possivel substituir ${target.name}")
                if (!part.renameTo(target)) throw IOException("Nao foi possivel gravar ${target.name}")
                refreshFiles()
                Result.success(SoundFontFile(target.name, target.absolutePath, target.length()))
            } catch (e: IOException) {
                Result.failure(e)
            } finally {
                // Runs on every exit. After a successful rename the .part no longer exists, so
                // this only removes a partial copy left by a rejection, an early return or an
                // error.
                part.delete()
            }
            }
        }

    suspend fun delete(file: SoundFontFile) = withContext(Dispatchers.IO) { mutex.withLock {
        File(file.path).delete()
        refreshFiles()
    } }

    /**
     * Instrument selected via the old file-manager picker, as (fileName, bank, program), when that
     * file is inside the library; null otherwise.
     */
    fun legacyInstrument(): Triple<String, Int, Int>? {
        val prefs = context.getSharedPreferences("instrument", Context.MODE_PRIVATE)
        val path = prefs.getString("soundfont_path", null) ?: return null
        val f = File(path)
        // Only a file directly inside the library directory counts; any other location gives null.
        if (f.isFile && f.parentFile?.absolutePath == dir.absolutePath) {
            return Triple(
                f.name,
                prefs.getInt("preset_bank", 0),
                prefs.getInt("preset_program", 0),
            )
        }
        return null
    }

    fun refreshFiles() {
        // .part files are excluded so an import in progress never shows in the list.
        val listed = dir.listFiles { f -> f.isFile && !f.name.endsWith(".part") }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
        _files.value = listed.map { SoundFontFile(it.name, it.absolutePath, it.length()) }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops. It returns less than
     * buf.size only at end of stream: a 10-byte file gives 10.
     */
    private fun InputStream.readNBytesCompat(buf: ByteArray): Int {
        var read = 0
        while (read < buf.size) {
            val r = read(buf, read, buf.size - read)
            if (r < 0) break
            read += r
        }
        return read
    }
}
