/*
 * Exposes the app-wide stage controller and audio engine to the performance screen. Both are taken
 * from the application object. Most properties pass the stage's observed state straight through.
 * Two flows are built here: a sorted list of instrument sources, and an engine snapshot polled on
 * a timer. Actions are forwarded to the stage, except engine start and last-note reads, which go
 * to the engine.
 */
package com.synedex.ui.stage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.OxeApplication
import com.synedex.audio.EngineSnapshot
import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.DelaySettings
import com.synedex.stage.MasterEqSettings
import com.synedex.stage.MetronomeSettings
import com.synedex.stage.PartConfig
import com.synedex.stage.ReverbSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Facade of the on-screen performance surface over the
 * [com.synedex.stage.StageController]. This ViewModel only exposes the
 * reactive state and forwards the actions.
 */
class StageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws a ClassCastException unless the app's Application class is OxeApplication,
     * so every other property depends on that manifest setting.
     */
    private val app = application as OxeApplication
    private val engine = app.audioEngine
    private val stage = app.stage

    // --- observed state ---
    val metronome = stage.metronome
    val banks = stage.banks
    val bank = stage.bank
    val activePad = stage.activePad
    val snapshot = stage.snapshot
    val presets = stage.presets
    val fileStatus = stage.fileStatus
    val slotFiles = stage.slotFiles
    val reverb = stage.reverb
    val masterDelay = stage.delay
    val masterEq = stage.masterEq
    val master = stage.master
    val message = stage.message
    val ready = stage.ready

    /** Sources choosable per part: imported SoundFonts then samplers,
     *  favorites first, then most recently used, then alphabetical.
     *  Favorites get a star prefix on their label. */
    val sources = combine(app.soundFonts.files, app.samplers.instruments, stage.meta) { sf, samplers, meta ->
        (sf.map { InstrumentSource(it.name, it.name.removeSuffix(".sf2"), false) } +
            samplers.map { InstrumentSource(it.key, "${it.name} (${it.mapping.format})", true) })
            .sortedWith(
                compareByDescending<InstrumentSource> { meta[it.key]?.favorite == true }
                    .thenByDescending { meta[it.key]?.lastUsed ?: 0L }
                    .thenBy { it.label.lowercase() },
            )
            .map { s ->
                val star = meta[s.key]?.favorite == true
                // The star is added only after sorting, so the prefix never shifts the
                // alphabetical tie-break. Keys with no meta entry count as non-favorite with
                // lastUsed 0. For example, a favorite that was never used still comes before a
                // non-favorite used recently.
                if (star) s.copy(label = "★ ${s.label}") else s
            }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * This is read from the engine, not the stage, so it reflects the engine's desired run state
     * rather than stage data.
     */
    val wantsRunning = engine.wantsRunning

    /** Engine snapshot, polled every 500 ms. */
    val engineSnapshot = flow {
        // The loop ends only when collection is cancelled. WhileSubscribed(5_000) keeps polling
        // for 5 s after the last collector leaves, which covers brief gaps like rotation. flowOn
        // moves snapshot() off the main thread, and EMPTY is shown until the first poll.
        while (true) {
            emit(engine.snapshot())
            delay(500)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EngineSnapshot.EMPTY)

    val favorites = stage.favorites

    // --- actions (forwarded to the stage) ---
    fun setMetronome(settings: MetronomeSettings) = stage.setMetronome(settings)
    fun setMetronomeRunning(on: Boolean) = stage.setMetronomeRunning(on)
    fun countIn() = stage.countIn()
    fun displayName(key: String) = stage.displayName(key)
    /**
     * This getter asks the stage on every read, so it is a current value rather than an observable
     * one.
     */
    val clipboardFull get() = stage.clipboardFull
    fun residentBytes() = stage.residentBytes()
    /**
     * Each call takes a fresh MIDI snapshot, and the UI sees no change unless it calls again.
     */
    fun lastNote() = engine.midiSnapshot().lastNote
    fun isFavorite(index: Int) = stage.isFavorite(index)
    fun toggleFavorite(index: Int) = stage.toggleFavorite(index)

    fun tapPad(index: Int) {
        // Nothing happens when no bank is loaded or the index is outside the pad list.
        val pad = bank.value?.pads?.getOrNull(index) ?: return
        // Tapping an empty pad creates it, and tapping a filled pad selects it.
        if (pad.isEmpty) stage.createPad(index) else stage.selectPad(index)
    }

    /** Rename/recolor/copy/paste/clear on a pad (forwarded to the stage). */
    fun renamePad(index: Int, name: String) = stage.renamePad(index, name)
    fun setPadColor(index: Int, color: Int) = stage.setPadColor(index, color)
    fun copyPad(index: Int) = stage.copyPad(index)
    fun pastePad(index: Int) = stage.pastePad(index)
    fun clearPad(index: Int) = stage.clearPad(index)
    fun updatePart(part: Int, transform: (PartConfig) -> PartConfig) =
        stage.updatePart(part, transform)
    fun setPartSound(part: Int, file: String, preset: SoundFontPreset) =
        stage.setPartSound(part, file, preset)
    fun removePart(part: Int) = stage.removePart(part)
    fun preload(file: String) = stage.preload(file)

    fun openBank(id: Long) = stage.openBank(id)
    fun createBank(name: String) = stage.createBank(name)
    fun renameBank(id: Long, name: String) = stage.renameBank(id, name)
    fun duplicateBank(id: Long) = stage.duplicateBank(id)
    fun deleteBank(id: Long) = stage.deleteBank(id)

    fun setMaster(position: Float) = stage.setMaster(position)
    fun setReverb(settings: ReverbSettings) = stage.setReverb(settings)
    fun setDelay(settings: DelaySettings) = stage.setDelay(settings)
    fun setMasterEq(settings: MasterEqSettings) = stage.setMasterEq(settings)
    fun dismissMessage() = stage.dismissMessage()

    /** Starts the audio engine. */
    fun startEngine() {
        // Launched on viewModelScope so the caller returns at once; the coroutine is cancelled if
        // the ViewModel is cleared first.
        viewModelScope.launch { engine.start() }
    }
}
