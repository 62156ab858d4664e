package com.synedex.sampler

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import com.synedex.audio.SampleConverter
import com.synedex.instrument.SoundFontFormat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Biblioteca de instrumentos de amostras: cada instrumento é uma PASTA em
 * filesDir/samplers.
 *
 * O arquivo `oxe-sampler.txt` dentro da pasta é a fonte de verdade; a lista de
 * instrumentos é derivada disso no disco.
 */
class SamplerLibrary(private val context: Context) {
    val dir: File = File(context.filesDir, "samplers").apply { mkdirs() }

    // Serializa as mutações da biblioteca.
    private val mutex = Mutex()

    private val _instruments = MutableStateFlow<List<SamplerInstrumentInfo>>(emptyList())
    val instruments: StateFlow<List<SamplerInstrumentInfo>> = _instruments.asStateFlow()

    private val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    init {
        // Building the library also removes `.part` folders left behind by earlier imports.
        refresh()
    }

    fun folder(name: String): File = File(dir, name)

    fun mapping(name: String): SamplerMapping? {
        val text = File(folder(name), "oxe-sampler.txt")
        return if (text.isFile) SamplerMapping.parse(text.readText()) else null
    }

    fun exists(name: String): Boolean = mapping(name) != null

    fun absolutePaths(name: String, mapping: SamplerMapping): List<String> =
        mapping.files.map { File(folder(name), it).absolutePath }

    /** Caminhos que o mapeamento referencia e faltam ou não decodificam. */
    fun verify(name: String): List<String> {
        // An empty list means every referenced file exists and its header was read.
        val m = mapping(name) ?: return listOf("mapeamento ausente")
        return m.files.mapNotNull { file ->
            val wav = File(folder(name), file)
            runCatching {
                if (!wav.isFile) error("arquivo ausente")
                WavHeaderReader.read(wav)
                null
            }.getOrElse { "$file: ${it.message}" }
        }
    }

    /** Regrava o mapeamento, se existir, com um envelope novo, sob o mesmo
     *  mutex das demais mutações. */
    suspend fun saveEnvelope(name: String, envelope: SamplerEnvelope) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Nothing is written if the mapping is gone, for example when the folder was deleted
            // first. `withLock` releases the lock on this return as well.
            val current = mapping(name) ?: return@withContext
            writeMapping(name, current.copy(envelope = envelope))
            refresh()
        }
    }

    // ── importação ───────────────────────────────────────────────────────────

    /**
     * Importa a árvore de documentos [treeUri], descendo até quatro níveis de
     * subpastas.
     */
    suspend fun import(treeUri: Uri): Result<SamplerImportResult> = withContext(Dispatchers.IO) {
        mutex.withLock {
        try {
            val rootId = DocumentsContract.getTreeDocumentId(treeUri)
            // O nome da pasta raiz serve de rótulo da importação.
            val label = queryName(treeUri, rootId) ?: "Instrumento"
            _progress.value = "Lendo a pasta..."
            val entries = mutableListOf<Entry>()
            collect(treeUri, rootId, prefix = "", depth = 0, out = entries)
            importEntries(label, entries)
        } catch (e: IOException) {
            // Only IOException becomes `Result.failure`. Any other exception propagates to the
            // caller.
            Result.failure(e)
        } finally {
            // The progress text is cleared on every exit path, whether the import succeeded or
            // failed.
            _progress.value = null
        }
        }
    }

    /**
     * Extrai o zip [zipUri] num diretório de trabalho no cache. Os .sf2 do
     * pacote são devolvidos ao chamador; o restante passa pela importação de
     * amostras quando traz .wav, .flac ou .sfz. Um zip sem nenhum dos dois
     * falha, e o diretório de trabalho é apagado.
     */
    data class ZipImport(
        val result: SamplerImportResult?,
        /** Arquivos .sf2 extraídos, dentro de [workDir]. */
        val soundFonts: List<File>,
        val workDir: File,
    )

    suspend fun importZip(zipUri: Uri, zipName: String): Result<ZipImport> = withContext(Dispatchers.IO) {
        mutex.withLock {
        // `nanoTime` gives each zip import its own working folder.
        val work = File(context.cacheDir, "zip-import-${System.nanoTime()}")
        try {
            // Reserva cerca de quatro vezes o tamanho declarado do zip, mais a margem.
            val declared = context.contentResolver.query(
                zipUri,
                arrayOf(android.provider.OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
            } ?: -1L
            // The check is skipped when the size is unknown (-1) or zero. Example: a 100 MB zip
            // needs at least 400 MB plus 50 MB usable.
            if (declared > 0L && dir.usableSpace < declared * 4 + FREE_SPACE_MARGIN) {
                throw IOException(
                    "Espaco insuficiente: este zip precisa de cerca de " +
                        "${declared * 4 / (1024 * 1024)} MB livres",
                )
            }
            _progress.value = "Extraindo $zipName..."
            val extracted = context.contentResolver.openInputStream(zipUri)?.use { input ->
                // A extração fica limitada à metade do espaço livre além da margem.
                ZipExtract.extract(
                    input,
                    work,
                    zipName,
                    (dir.usableSpace - FREE_SPACE_MARGIN) / 2,
                ) { files, bytes ->
                    _progress.value = "Extraindo $zipName: $files arquivo(s), ${bytes / (1024 * 1024)} MB"
                }
            } ?: throw IOException("nao foi possivel abrir $zipName")

            val soundFonts = extracted.files.filter { it.endsWith(".sf2", true) }
                .map { File(extracted.root, it) }
            val others = extracted.files.filter { !it.endsWith(".sf2", true) }
                .map { Entry(path = it, uri = Uri.fromFile(File(extracted.root, it)), size = File(extracted.root, it).length()) }

            val hasAudio = others.any { entry -> AUDIO.any { entry.path.endsWith(it, true) } }
            if (!hasAudio && soundFonts.isEmpty()) {
                throw IOException("$zipName nao tem SF2, SFZ, WAV nem FLAC")
            }
            val result = if (hasAudio) importEntries(extracted.name, others).getOrThrow() else null
            // On success `workDir` is kept, because the returned SoundFont files live inside it.
            // Deleting it falls to the caller.
            return@withContext Result.success(ZipImport(result, soundFonts, work))
        } catch (e: IOException) {
            // O extraído é apagado em caso de falha.
            work.deleteRecursively()
            Result.failure(e)
        } finally {
            _progress.value = null
        }
        }
    }

    private data class Entry(val path: String, val uri: Uri, val size: Long)

    private fun importEntries(label: String, entries: List<Entry>): Result<SamplerImportResult> {
        val sfzs = entries.filter { it.path.lowercase().endsWith(".sfz") }
        /**
         * A single `.sfz` anywhere in the tree switches to SFZ mode. Loose WAV/FLAC files that no
         * SFZ references are then not imported.
         */
        val result = if (sfzs.isNotEmpty()) importSfz(label, entries, sfzs) else importByNames(label, entries)
        if (result.instruments.isEmpty()) {
            // The first skipped reason, then the first warning, explains why nothing was imported.
            return Result.failure(IOException((result.skipped + result.warnings).firstOrNull() ?: "nenhum instrumento encontrado"))
        }
        refresh()
        return Result.success(result)
    }

    // ── importação SFZ ───────────────────────────────────────────────────────

    private fun importSfz(label: String, all: List<Entry>, sfzs: List<Entry>): SamplerImportResult {
        // Lookups are case-insensitive. If two paths differ only in case, the last one wins.
        val byPath = all.associateBy { it.path.lowercase() }
        // This map is shared by all SFZs of one import, so audio referenced by several of them is
        // materialized once.
        val produced = mutableMapOf<String, File>() // audio copiado, por caminho de origem
        val imported = mutableListOf<SamplerInstrumentInfo>()
        val warnings = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        for ((index, sfz) in sfzs.take(MAX_SFZ_PER_IMPORT).withIndex()) {
            val dirPrefix = sfz.path.substringBeforeLast('/', "")
            val requestedName = sfz.path.substringAfterLast('/').substringBeforeLast('.')
            val sfzText = readText(sfz.uri) ?: run { skipped += "${sfz.path}: ilegivel"; continue }
            // Includes are resolved relative to the SFZ's own directory, and only among the
            // collected entries. A missing include yields null.
            val document = SfzParser.parse(sfzText) { include ->
                byPath[join(dirPrefix, include).lowercase()]?.let { readText(it.uri) }
            }
            val referenced = mutableMapOf<String, Entry>()    // local -> origem
            val unsupported = mutableSetOf<String>()
            // The callback returns the local file name, or null when the sample is missing or is
            // not WAV/FLAC. Only non-null results are recorded in `referenced`.
            val mapped = SfzMapper.map(requestedName, document) { sampleRef ->
                val found = byPath[join(dirPrefix, sampleRef).lowercase()] ?: return@map null
                val ext = found.path.substringAfterLast('.').lowercase()
                if (ext != "wav" && ext != "flac") { unsupported += ext; return@map null }
                val local = localName(found.path)
                referenced[local] = found
                local
            }
            if (unsupported.isNotEmpty()) {
                warnings += "$requestedName: formato ${unsupported.joinToString()} ainda nao suportado (use WAV/FLAC)"
            }
            warnings += mapped.warnings.map { "$requestedName: $it" }
            if (mapped.mapping.zones.isEmpty()) { skipped += "$requestedName: nenhuma regiao tocavel"; continue }

            // Identidade = corpo do SFZ + caminhos e tamanhos dos audios, sem ler os audios.
            val fingerprint = fingerprint(listOf(sfzText) + referenced.values.map { "${it.path}:${it.size}" }.sorted())
            duplicateOf(fingerprint)?.let { skipped += "$requestedName: ja esta na biblioteca como \"$it\""; continue }

            // .part nunca nasce com o nome final: parcial não aparece na lista,
            // e o refresh limpa o que sobrar. Rename só com o mapping pronto.
            val folderName = uniqueName(SoundFontFormat.safeFileName(if (sfzs.size == 1) label else requestedName).removeSuffix(".sf2"))
            val partial = File(dir, "$folderName.part")
            // Anything left by an interrupted run under the same `.part` name is removed first, so
            // stale files never end up in the new instrument.
            partial.deleteRecursively()
            partial.mkdirs()
            try {
                // Só audio REFERENCIADO entra. Um audio referenciado por vários
                // SFZs da pasta é copiado UMA vez; os demais recebem hardlink
                // (ou cópia, se o link falhar).
                for ((referencedIndex, entry) in referenced.entries.withIndex()) {
                    // The count is capped, so with 55 SFZs the progress reads "3/40".
                    val total = minOf(sfzs.size, MAX_SFZ_PER_IMPORT)
                    _progress.value = "${index + 1}/$total $requestedName: ${referencedIndex + 1} de ${referenced.size}..."
                    materialize(entry.value, File(partial, entry.key), produced)
                }
                val mapping = mapped.mapping.copy(
                    name = folderName,
                    fingerprint = fingerprint,
                    format = "SFZ",
                )
                File(partial, "oxe-sampler.txt").writeText(mapping.serialize())
                val final = File(dir, folderName)
                // `renameTo` reports failure by returning false. Throwing here routes that case to
                // the catch, which removes the partial folder.
                if (!partial.renameTo(final)) throw IOException("Nao foi possivel gravar $folderName")
                // Após o rename, os arquivos produzidos moram na pasta final.
                produced.replaceAll { _, file -> if (file.parentFile == partial) File(final, file.name) else file }
                imported += SamplerInstrumentInfo(folderName, mapping, sizeOf(final))
            } catch (e: IOException) {
                // A failure affects only this SFZ. The loop goes on with the next one.
                partial.deleteRecursively()
                skipped += "$requestedName: ${e.message}"
            }
        }
        if (sfzs.size > MAX_SFZ_PER_IMPORT) warnings += "So os primeiros $MAX_SFZ_PER_IMPORT SFZ da pasta foram importados"
        return SamplerImportResult(imported, warnings, skipped)
    }

    // ── importação por nomes (WAV/FLAC soltos) ───────────────────────────────

    private fun importByNames(label: String, entries: List<Entry>): SamplerImportResult {
        val audio = entries.filter { val p = it.path.lowercase(); p.endsWith(".wav") || p.endsWith(".flac") }
        if (audio.isEmpty()) throw IOException("Nenhum arquivo .wav, .flac ou .sfz na pasta $label")
        val fingerprint = fingerprint(audio.map { "${it.path}:${it.size}" }.sorted())
        duplicateOf(fingerprint)?.let { throw IOException("$label ja esta na biblioteca como \"$it\"") }

        // Com FLAC, reserva três vezes o tamanho total: há a cópia temporária e
        // o WAV decodificado.
        val needed = audio.sumOf { it.size } * (if (audio.any { it.path.endsWith(".flac", true) }) 3 else 1)
        if (dir.usableSpace < FREE_SPACE_MARGIN + needed) {
            throw IOException("Espaco insuficiente: a pasta precisa de ${needed / (1024 * 1024)} MB")
        }

        val folderName = uniqueName(SoundFontFormat.safeFileName(label).removeSuffix(".sf2"))
        val partial = File(dir, "$folderName.part")
        partial.deleteRecursively()
        partial.mkdirs()
        try {
            val inputs = mutableListOf<SamplerMappingBuilder.Input>()
            val skipped = mutableListOf<String>()
            audio.forEachIndexed { index, entry ->
                _progress.value = "Copiando ${index + 1} de ${audio.size}..."
                val local = localName(entry.path)
                val target = File(partial, local)
                try {
                    // A fresh map is used here, because in a flat import each source path is
                    // written exactly once.
                    materialize(entry, target, mutableMapOf())
                    val wav = WavHeaderReader.read(target)
                    inputs += SamplerMappingBuilder.Input(
                        target.name,
                        SampleNameParser.parse(target.name),
                        wav.rootKey,
                    )
                } catch (e: IllegalArgumentException) {
                    // Arquivo recusado: a mensagem vai para a lista de ignorados.
                    skipped += e.message ?: target.name
                    target.delete()
                } catch (e: IOException) {
                    skipped += "${entry.path}: ${e.message}"
                    target.delete()
                }
            }
            if (inputs.isEmpty()) throw IOException("Nenhum audio valido: ${skipped.firstOrNull().orEmpty()}")
            val built = SamplerMappingBuilder.build(folderName, inputs)
            if (built.zones.isEmpty()) {
                throw IOException("Nao foi possivel descobrir as notas: use nomes como Piano_C4.wav, WAVs com nota-raiz ou um arquivo SFZ")
            }
            // Os arquivos ignorados entram como não mapeados.
            val mapping = built.copy(
                fingerprint = fingerprint,
                format = "WAV",
                unmapped = built.unmapped + skipped,
            )
            File(partial, "oxe-sampler.txt").writeText(mapping.serialize())
            val final = File(dir, folderName)
            if (!partial.renameTo(final)) throw IOException("Nao foi possivel gravar $folderName")
            // A flat import always yields exactly one instrument and no warnings.
            return SamplerImportResult(listOf(SamplerInstrumentInfo(folderName, mapping, sizeOf(final))), emptyList(), emptyList())
        } catch (e: IOException) {
            partial.deleteRecursively()
            throw e
        }
    }

    // ── arquivos ─────────────────────────────────────────────────────────────

    /**
     * Grava o conteúdo de [e] em [target]: hardlink (ou cópia) do audio ja
     * produzido, senão cópia por stream; FLAC é convertido para WAV.
     */
    private fun materialize(e: Entry, target: File, produced: MutableMap<String, File>) {
        // `isFile` drops entries whose folder was deleted after an earlier SFZ failed. Such a
        // source is copied or converted again.
        val existing = produced[e.path]?.takeIf { it.isFile }
        if (existing != null) {
            // The link can fail, for example if the target already exists or the file system
            // refuses it. In that case the file is copied.
            if (!runCatching { Os.link(existing.absolutePath, target.absolutePath) }.isSuccess) {
                existing.copyTo(target, overwrite = true)
            }
            return
        }
        val resolver = context.contentResolver
        if (e.path.endsWith(".flac", true)) {
            // O conversor lê de um arquivo: copia para um temporário no cache,
            // converte e apaga.
            val temp = File(context.cacheDir, "import-${System.nanoTime()}.flac")
            try {
                resolver.openInputStream(e.uri)?.use { input ->
                    temp.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
                } ?: throw IOException("nao foi possivel ler ${e.path}")
                val error = SampleConverter.flacToWav(temp.absolutePath, target.absolutePath)
                if (error != null) throw IOException("${e.path}: $error")
            } finally {
                // The temporary FLAC is removed whether the conversion succeeded or failed.
                temp.delete()
            }
            // The key is the source path, but the value is the converted WAV. A later link
            // therefore reuses the WAV, not the FLAC.
            produced[e.path] = target
            return
        }
        resolver.openInputStream(e.uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        } ?: throw IOException("nao foi possivel ler ${e.path}")
        produced[e.path] = target
    }

    // ── CRUD ─────────────────────────────────────────────────────────────────

    suspend fun delete(name: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            folder(name).deleteRecursively()
            refresh()
        }
    }

    /**
     * Varre o disco e refaz a lista a partir das pastas com mapeamento.
     */
    fun refresh() {
        // Folders still being written (`.part`) or without a readable mapping never appear in the
        // list. The list is sorted ignoring case.
        val flat = dir.listFiles { child -> child.isDirectory && !child.name.endsWith(".part") }
            .orEmpty()
            .sortedBy { it.name.lowercase() }
            .mapNotNull { folder ->
                mapping(folder.name)?.let { SamplerInstrumentInfo(folder.name, it, sizeOf(folder)) }
            }
        _instruments.value = flat
        // Pastas .part que sobraram de importações interrompidas são apagadas.
        dir.listFiles { child -> child.isDirectory && child.name.endsWith(".part") }
            .orEmpty()
            .forEach { it.deleteRecursively() }
    }

    /** Nome do instrumento que ja tem exatamente este conteúdo, se houver. */
    private fun duplicateOf(fingerprint: String): String? =
        _instruments.value.firstOrNull { it.mapping.fingerprint == fingerprint }?.name

    /**
     * Only direct children are counted. Imports write files flat, because `localName` turns
     * subfolders into part of the name. A hardlinked file counts in full in each folder that holds
     * it.
     */
    private fun sizeOf(folder: File): Long = folder.listFiles().orEmpty().sumOf { it.length() }

    private fun writeMapping(name: String, mapping: SamplerMapping) {
        val target = File(folder(name), "oxe-sampler.txt")
        val temp = File(target.parentFile, "${target.name}.tmp")
        // Writing to a temporary file and renaming it means the mapping is never seen
        // half-written. If the rename fails, the file is written in place.
        temp.writeText(mapping.serialize())
        if (!temp.renameTo(target)) {
            target.writeText(mapping.serialize())
            temp.delete()
        }
    }

    private fun readText(uri: Uri): String? =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()

    // ── árvore SAF ───────────────────────────────────────────────────────────

    private fun collect(tree: Uri, parentId: String, prefix: String, depth: Int, out: MutableList<Entry>) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                // Rows without a display name are skipped, because a path cannot be formed from
                // them.
                val name = cursor.getString(1) ?: continue
                val mime = cursor.getString(2)
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // The root is depth 0, so folders down to depth 4 are entered and their files
                    // collected. Deeper folders are ignored.
                    if (depth + 1 <= MAX_DEPTH) collect(tree, id, "$prefix$name/", depth + 1, out)
                } else {
                    out += Entry(
                        path = "$prefix$name",
                        uri = DocumentsContract.buildDocumentUriUsingTree(tree, id),
                        size = if (cursor.isNull(3)) 0L else cursor.getLong(3),
                    )
                }
            }
        }
    }

    private fun queryName(tree: Uri, documentId: String): String? {
        val docUri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
        return context.contentResolver.query(
            docUri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
    }

    private fun uniqueName(base: String): String {
        // A blank name becomes "Instrumento", and names are cut to 60 characters. Clashes get "
        // 2", " 3", and so on. Existing files also count as clashes.
        val cleaned = base.ifBlank { "Instrumento" }.take(60)
        if (!File(dir, cleaned).exists()) return cleaned
        var suffix = 2
        while (File(dir, "$cleaned $suffix").exists()) suffix++
        return "$cleaned $suffix"
    }

    companion object {
        const val KEY_PREFIX = "wav:"

        /** Nome de arquivo local a partir do caminho relativo da árvore: as
         *  subpastas viram parte do nome, e o resultado é determinístico para
         *  o mapeamento referenciar o arquivo gravado. */
        fun localName(path: String): String {
            // Example: "Strings/Violin A4.flac" becomes "Strings_Violin A4.wav". The extension is
            // always `.wav`, since FLAC is converted.
            val flat = path.substringBeforeLast('.').replace('/', '_')
            // Backslash, `:*?"<>|` and control characters become "_". Leading dots are removed so
            // the file is not hidden.
            val safe = flat.replace(Regex("[\\\\:*?\"<>|\\x00-\\x1F]"), "_").trim().trimStart('.')
            // If nothing is left after cleaning, the name becomes "sample.wav".
            val base = safe.ifEmpty { "sample" }
            return "$base.wav"
        }

        /** Junção de um caminho relativo ao diretório do `.sfz`. */
        fun join(dir: String, rel: String): String =
            SfzMapper.normalize(if (dir.isNotEmpty()) "$dir/$rel" else rel)

        fun fingerprint(parts: List<String>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // A zero byte follows each part, so ["ab", "c"] and ["a", "bc"] give different
            // fingerprints.
            parts.forEach { digest.update(it.toByteArray()); digest.update(0) }
            // The hash is cut to its first 12 bytes, which gives 24 hex characters (for example
            // "3fa2…" of length 24). This string is what `duplicateOf` compares.
            return digest.digest().take(12).joinToString("") { "%02x".format(it) }
        }

        /**
         * `.sfz` counts as audio here, so a zip holding only SFZ files still goes to
         * `importEntries`.
         */
        private val AUDIO = listOf(".wav", ".flac", ".sfz")
        private const val MAX_DEPTH = 4
        private const val MAX_SFZ_PER_IMPORT = 40
        private const val FREE_SPACE_MARGIN = 50 * 1024 * 1024L
    }
}
