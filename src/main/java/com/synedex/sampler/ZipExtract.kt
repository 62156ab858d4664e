/*
 * Streams a zip archive entry by entry into a destination folder, normalizing each entry name with
 * safePath, skipping directories and system clutter, and refusing paths that resolve outside the
 * folder. Entry count and cumulative uncompressed bytes are capped while writing, and progress is
 * reported after each file. The result's root is the single top folder that every file shares, or
 * otherwise the destination itself named after fallbackName.
 */
package com.synedex.sampler

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Extrai o .zip de um instrumento com garantias minimas de seguranca.
 *
 * Rejeita entrada com `..`, absoluta, com `:` ou com byte nulo, e limita
 * tamanho/qtd de arquivos.
 */
object ZipExtract {

    /**
     * root holds the instrument's files, and files lists their paths relative to root, separated
     * by '/'.
     */
    data class Extracted(val root: File, val name: String, val files: List<String>)

    /**
     * Extrai [input] em [dest].
     */
    fun extract(
        input: InputStream,
        dest: File,
        fallbackName: String,
        maxBytes: Long = 4L * 1024 * 1024 * 1024,
        maxEntries: Int = 5000,
        onProgress: (extracted: Int, bytes: Long) -> Unit = { _, _ -> },
    ): Extracted {
        dest.mkdirs()
        val destCanon = dest.canonicalFile
        val written = mutableListOf<String>()
        var total = 0L
        val buf = ByteArray(64 * 1024)
        ZipInputStream(input.buffered(64 * 1024)).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val path = safePath(entry.name)
                    ?: throw IOException("o zip tem um caminho invalido: ${entry.name}")
                // An empty path comes from a name made only of slashes or dots, such as "./".
                if (entry.isDirectory || path.isEmpty()) continue
                if (isJunk(path)) continue
                // This is checked before writing, so exactly maxEntries files pass and the next
                // one throws.
                if (written.size >= maxEntries) {
                    throw IOException("o zip tem arquivos demais (mais de $maxEntries)")
                }
                val out = File(destCanon, path)
                // canonicalPath resolves symlinks, giving a containment test beyond safePath; the
                // separator suffix stops "dest2" from matching "dest".
                if (!out.canonicalPath.startsWith(destCanon.path + File.separator)) {
                    throw IOException("o zip tem um caminho invalido: ${entry.name}")
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { os ->
                    while (true) {
                        val n = zin.read(buf)
                        if (n < 0) break
                        // total runs across all entries, so the cap applies to the whole archive
                        // and is checked before each chunk is written.
                        total += n
                        if (total > maxBytes) {
                            throw IOException("o zip e grande demais depois de extraido")
                        }
                        os.write(buf, 0, n)
                    }
                }
                written.add(path)
                onProgress(written.size, total)
            }
        }
        if (written.isEmpty()) throw IOException("o zip esta vazio")

        // detecta a raiz: se todos os arquivos comecam com a mesma pasta, ela e a raiz.
        val tops = written.map { it.substringBefore('/', "") }.toSet()
        val single = tops.singleOrNull()?.takeIf { it.isNotEmpty() }
        return if (single != null) {
            // For example, Kit/a.wav and Kit/b.wav give root dest/Kit, name Kit, and files a.wav
            // and b.wav.
            Extracted(File(destCanon, single), single, written.map { it.substringAfter('/') })
        } else {
            // "drums.zip" gives "drums", while ".zip" is blank and becomes "Instrumento".
            val name = fallbackName.substringBeforeLast('.').ifBlank { "Instrumento" }
            Extracted(destCanon, name, written)
        }
    }

    /** Caminho relativo seguro, ou null se invalido. */
    fun safePath(raw: String): String? {
        // Backslashes count as separators, and empty and "." segments drop out, so "a//./b"
        // becomes "a/b".
        val segs = raw.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (raw.startsWith("/") || raw.startsWith("\\")) return null
        for (s in segs) {
            if (s == "..") return null
            if (s.contains(':') || s.contains('\u0000')) return null
        }
        return segs.joinToString("/")
    }

    private fun isJunk(path: String): Boolean {
        val base = path.substringAfterLast('/')
        return path.startsWith("__MACOSX/") ||
            base.startsWith("._") ||
            base == ".DS_Store" ||
            base == "Thumbs.db"
    }
}
