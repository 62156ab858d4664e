/*
 * Exposes the library screen as StateFlows built from the SoundFont library, the sampler library
 * and the stage controller, and runs imports, deletions and integrity checks in viewModelScope.
 * The items flow merges files and instruments with stage metadata, per-key pad usage, loaded slot
 * files and verification problems, and visible and chips are derived from items plus query and
 * filter. The same key indexes usage, meta, slotFiles and problems: a SoundFont file name or a
 * sampler instrument key. Import and delete actions write a user-facing message and then call
 * refreshUsage so padsUsing counts catch up.
 */
package com.synedex.ui.library

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.OxeApplication
import com.synedex.instrument.InstrumentCategories
import com.synedex.instrument.LibraryFilter
import com.synedex.instrument.LibraryItem
import com.synedex.instrument.SoundFontIntegrity
import com.synedex.instrument.SoundFontLibrary
import com.synedex.instrument.SourceKind
import com.synedex.sampler.SamplerEnvelope
import com.synedex.sampler.SamplerImportResult
import com.synedex.sampler.SamplerInstrumentInfo
import com.synedex.sampler.SamplerLibrary
import com.synedex.stage.NoteNames
import com.synedex.stage.StageController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Library screen state: SoundFonts and sampler instruments, their usage by pads,
 * imports, deletion and integrity checks.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the running Application is not OxeApplication.
     */
    private val app = application as OxeApplication
    private val soundFonts: SoundFontLibrary = app.soundFonts
    private val samplers: SamplerLibrary = app.samplers
    private val stage: StageController = app.stage

    /**
     * Read once at construction, so it is a fixed string for the life of this view model.
     */
    val fluidSynthVersion: String = app.audioEngine.fluidSynthVersion

    /** Progress label reported by the sampler library. */
    val samplerProgress: StateFlow<String?> = samplers.progress

    /**
     * Holds a single pending message: each action overwrites the previous one, and dismissMessage
     * clears it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _importing = MutableStateFlow(false)
    val importing: StateFlow<Boolean> = _importing.asStateFlow()

    /**
     * Starts empty, so every item shows padsUsing 0 until refreshUsage has run.
     */
    private val _usage = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Filled only by verifyAll. An item with no entry gets null problems, and an empty list means
     * the check found nothing.
     */
    private val _problems = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val _verifying = MutableStateFlow(false)
    val verifying: StateFlow<Boolean> = _verifying.asStateFlow()

    val query = MutableStateFlow("")
    val filter = MutableStateFlow("Todos")

    /** Unified library: SoundFonts first, then sampler instruments. */
    val items: StateFlow<List<LibraryItem>> =
        combine(
            combine(soundFonts.files, samplers.instruments, stage.meta) { sfFiles, instruments, meta ->
                Triple(sfFiles, instruments, meta)
            },
            _usage, stage.slotFiles, _problems) { (sfFiles, instruments, meta), usage, slotFiles, problems ->
            val sf = sfFiles.map { f ->
                val m = meta[f.name]
                // details reads stage.presets.value directly rather than through combine, so a
                // preset count only appears when another source emits. removeSuffix is
                // case-sensitive, so "Piano.SF2" keeps its suffix in the name.
                LibraryItem(
                    key = f.name, name = f.name.removeSuffix(".sf2"),
                    kind = SourceKind.SoundFont, sizeBytes = f.sizeBytes,
                    details = stage.presets.value[f.name]?.let { "${it.size} presets" }
                        ?: "SoundFont",
                    category = m?.category ?: InstrumentCategories.guess(f.name),
                    favorite = m?.favorite == true,
                    lastUsed = m?.lastUsed ?: 0L,
                    padsUsing = usage[f.name] ?: 0,
                    loaded = f.name in slotFiles,
                    problems = problems[f.name])
            }
            // The item key comes from info.key, which delete later strips of a "wav:" prefix. Kind
            // is Sfz only when the mapping format is exactly "SFZ"; any other format becomes Wav.
            val wav = instruments.map { info ->
                val m = meta[info.key]
                // Category falls back to a guess from the instrument name when stage meta has no
                // entry for the key.
                LibraryItem(
                    key = info.key, name = info.name,
                    kind = if (info.mapping.format == "SFZ") SourceKind.Sfz else SourceKind.Wav,
                    sizeBytes = info.sizeBytes, details = describeShort(info),
                    category = m?.category ?: InstrumentCategories.guess(info.name),
                    favorite = m?.favorite == true,
                    lastUsed = m?.lastUsed ?: 0L,
                    padsUsing = usage[info.key] ?: 0,
                    loaded = info.key in slotFiles,
                    problems = problems[info.key])
            }
            // Six sources feed this list. Three are bundled into a Triple by an inner combine and
            // passed to an outer combine of four, because the typed combine overloads accept at
            // most five flows. An emission from any source rebuilds the whole list, and keys
            // shared by both kinds are not merged.
            sf + wav
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager sharing keeps this list current even while nothing collects it.
     */
    val visible: StateFlow<List<LibraryItem>> =
        combine(items, query, filter) { all, q, f -> LibraryFilter.apply(all, q, f) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Category chips; the selected filter is always kept in the list. */
    val chips: StateFlow<List<String>> =
        combine(items, filter) { all, selected ->
            val present = LibraryFilter.chips(all)
            if (selected in present) present else present + selected
        }.stateIn(viewModelScope, SharingStarted.Eagerly, listOf("Todos"))

    /** Sampler instrument info for the given key, or null. */
    fun samplerInfo(key: String): SamplerInstrumentInfo? =
        samplers.instruments.value.find { it.key == key }

    /** Recomputes how many pads use each instrument (and signals it into the flow). */
    fun refreshUsage() {
        // Takes snapshot values of both libraries and replaces the whole map, so keys that no
        // longer exist drop out.
        viewModelScope.launch {
            val keys = soundFonts.files.value.map { it.name } +
                    samplers.instruments.value.map { it.key }
            _usage.value = keys.associateWith { stage.padsUsing(it) }
        }
    }

    /**
     * The new value is the negation of the favorite flag in this item snapshot. The change reaches
     * items through stage.meta.
     */
    fun toggleFavorite(item: LibraryItem): Job = stage.setFavorite(item.key, !item.favorite)

    fun setCategory(item: LibraryItem, category: String): Job = stage.setCategory(item.key, category)

    /** Updates a sampler instrument's envelope. */
    fun setEnvelope(name: String, envelope: SamplerEnvelope) {
        // Passes the envelope straight to the stage, with no message and no usage refresh.
        stage.setSamplerEnvelope(name, envelope)
    }

    /** Imports a SoundFont file. */
    fun importSoundFont(uri: Uri) {
        viewModelScope.launch {
            // importing is cleared before the result is examined, so it is false on both success
            // and failure.
            _importing.value = true
            val result = soundFonts.import(uri)
            _importing.value = false
            result
                .onSuccess {
                    _message.value = "Importado: ${it.name}. Use-o em um pad pelo editor do canal (aba PALCO)."
                    refreshUsage()
                }
                .onFailure { _message.value = it.message ?: "Falha ao importar" }
        }
    }

    /** Routes by display name: .zip archives go to the ZIP import, anything else to the SoundFont import. */
    fun importFile(uri: Uri) {
        // Reads the provider's DISPLAY_NAME. A thrown exception, an empty cursor or a null value
        // falls back to the last path segment, then to an empty string.
        val name = runCatching {
            getApplication<Application>().contentResolver
                .query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        // The suffix test ignores case, so "kit.ZIP" takes the ZIP path. Every other name, empty
        // included, goes to the SoundFont import.
        if (name.endsWith(".zip", true)) importZip(uri, name) else importSoundFont(uri)
    }

    private fun importZip(uri: Uri, name: String) {
        viewModelScope.launch {
            // Unlike the other imports, importing stays true until the nested SoundFont imports
            // and the work-directory deletion have finished.
            _importing.value = true
            samplers.importZip(uri, name).onSuccess { zip ->
                val msgs = mutableListOf<String>()
                // result is null when the archive produced no sampler instruments, for example an
                // archive holding only SoundFonts.
                zip.result?.let { msgs.add(describeImport(it)) }
                // Extracted SoundFonts are imported one at a time. Each success or failure adds
                // its own line, and a failure does not stop the rest.
                for (sf in zip.soundFonts) {
                    soundFonts.import(Uri.fromFile(sf), sf.name)
                        .onSuccess { msgs.add("Importado (SF2): ${it.name}") }
                        .onFailure { msgs.add(it.message ?: "Falha ao importar ${sf.name}") }
                }
                // This must run after the loop, because each SoundFont import reads its file from
                // inside workDir. The deletion only happens on the success path.
                withContext(Dispatchers.IO) { zip.workDir.deleteRecursively() } // remove the extracted work directory
                _message.value = msgs.joinToString("\n")
                refreshUsage()
            }.onFailure { _message.value = it.message ?: "Falha ao importar" }
            // Also reached after a failed importZip, so the flag is reset on both outcomes.
            _importing.value = false
        }
    }

    /** Imports a sample folder as a playable instrument. */
    fun importFolder(treeUri: Uri) {
        viewModelScope.launch {
            _importing.value = true
            val result = samplers.import(treeUri)
            _importing.value = false
            result
                .onSuccess {
                    _message.value = describeImport(it)
                    refreshUsage()
                }
                .onFailure { _message.value = it.message ?: "Falha ao importar" }
        }
    }

    /**
     * Builds one line per instrument. For example, an SFZ instrument named Piano with 3 unmapped
     * files gives "Importado (SFZ): Piano - <short description>. 3 arquivo(s) ficaram de fora".
     */
    private fun describeImport(r: SamplerImportResult): String {
        val sb = StringBuilder()
        r.instruments.forEachIndexed { index, info ->
            if (index > 0) sb.append('\n')
            sb.append("Importado (${info.mapping.format}): ${info.name} - ${describeShort(info)}")
            if (info.mapping.unmapped.isNotEmpty()) {
                sb.append(". ${info.mapping.unmapped.size} arquivo(s) ficaram de fora")
            }
        }
        if (r.skipped.isNotEmpty()) {
            sb.append("\nNao importados: ").append(r.skipped.joinToString("; "))
        }
        if (r.warnings.isNotEmpty()) {
            // Shows at most the first four warnings, whereas every skipped entry is listed.
            sb.append("\nAvisos: ").append(r.warnings.take(4).joinToString("; "))
        }
        return sb.toString()
    }

    /** Deletes an item; pads using it are released and reported. */
    fun delete(item: LibraryItem) {
        viewModelScope.launch {
            // Pads are released before any file is deleted. The returned count feeds the message.
            val padsFreed = stage.releaseFile(item.key)
            if (item.kind == SourceKind.SoundFont) {
                // When no file in the current list matches the key, no deletion happens, but the
                // message is still set.
                soundFonts.files.value.find { it.name == item.key }?.let { soundFonts.delete(it) }
            } else {
                // Sfz and Wav items both take this branch. A key without the "wav:" prefix is
                // passed unchanged.
                samplers.delete(item.key.removePrefix("wav:"))
            }
            // With padsFreed = 2 this reads "<name> removido. 2 pad(s) que o usavam ficaram sem
            // esse som."
            _message.value = "${item.name} removido." +
                    if (padsFreed > 0) " $padsFreed pad(s) que o usavam ficaram sem esse som." else ""
            refreshUsage()
        }
    }

    /** Verifies every library file's integrity off the main thread. */
    fun verifyAll() {
        viewModelScope.launch {
            _verifying.value = true
            // All checks run on the IO dispatcher. Map "+" lets a sampler entry overwrite a
            // SoundFont entry that has the same key.
            val results = withContext(Dispatchers.IO) {
                soundFonts.files.value.associate { f ->
                    f.name to SoundFontIntegrity.check(File(f.path))
                } + samplers.instruments.value.associate { info ->
                    info.key to samplers.verify(info.name)
                }
            }
            // Replaces the whole problems map, so results from earlier runs for removed items
            // disappear.
            _problems.value = results
            _verifying.value = false
            // Counts items whose problem list is non-empty. With 5 results of which 1 is
            // non-empty, the message reports 1 instrumento(s) com problema.
            val broken = results.values.count { it.isNotEmpty() }
            _message.value = if (broken == 0) "Biblioteca verificada: ${results.size} instrumento(s) integros."
            else "$broken instrumento(s) com problema (marcados em vermelho)."
        }
    }

    fun dismissMessage() { _message.value = null }

    /**
     * With 12 zones, 2 velocity layers, roundRobin 1 and no release samples, this gives "12
     * zonas", then the range's first and last note names from NoteNames.of, then ", 2 camadas".
     */
    private fun describeShort(info: SamplerInstrumentInfo): String {
        val m = info.mapping
        return buildString {
            append("${m.zones.size} zonas")
            m.sampledRange?.let { append(", ${NoteNames.of(it.first)}-${NoteNames.of(it.last)}") }
            if (m.velocityLayers > 1) append(", ${m.velocityLayers} camadas")
            if (m.roundRobin > 1) append(", rr x${m.roundRobin}")
            if (m.releaseSamples > 0) append(", soltura")
        }
    }
}
