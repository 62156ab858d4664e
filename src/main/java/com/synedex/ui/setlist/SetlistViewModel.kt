/*
 * Exposes setlist, stage, backing-track, MIDI, engine and battery state as flows taken from the
 * application object, and forwards user commands to the setlist and stage controllers. Most
 * members pass straight through. A few derive new state: nextReady combines five flows, and the
 * engine and battery flows poll on a background dispatcher while observed. All derived flows run
 * in viewModelScope, so they end when the view model is cleared.
 */
package com.synedex.ui.setlist

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.OxeApplication
import com.synedex.audio.EngineSnapshot
import com.synedex.midi.MidiConnectionState
import com.synedex.setlist.SetlistNav
import com.synedex.setlist.Song
import com.synedex.stage.FavoritePad
import com.synedex.stage.MetronomeSettings
import com.synedex.stage.PadScene
import com.synedex.stage.PartConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Read model and commands for the screens, backed by [com.synedex.setlist.SetlistController]
 * and [com.synedex.stage.StageController].
 */
class SetlistViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws a ClassCastException during construction if the application is not an
     * OxeApplication.
     */
    private val app = application as OxeApplication
    private val setlists = app.setlists
    private val stage = app.stage

    val metronome: StateFlow<MetronomeSettings> = stage.metronome
    fun setMetronome(settings: MetronomeSettings) = stage.setMetronome(settings)
    fun setMetronomeRunning(on: Boolean): Boolean = stage.setMetronomeRunning(on)
    fun countIn(): Boolean = stage.countIn()
    /** The backing-track player. */
    val track = app.tracks.current
    val trackImporting = app.tracks.importing

    fun playTrack() = app.tracks.play()
    fun stopTrack() = app.tracks.stop()
    /**
     * The callback receives either the imported file or an error message, and the returned Job
     * lets the caller cancel the import.
     */
    fun importTrack(uri: Uri, done: (file: String?, error: String?) -> Unit): Job =
        app.tracks.import(uri, done)
    fun trackDurationMs(file: String): Long = app.tracks.durationMs(file)
    fun cleanupTrack(file: String?) = app.tracks.cleanup(file)

    // Setlist state
    val all = setlists.setlists
    val current = setlists.current
    val songIndex = setlists.songIndex
    val transitionMs = setlists.transitionMs
    val message = setlists.message
    fun setTransition(ms: Float) = setlists.setTransition(ms)

    // Stage state
    val banks = stage.banks
    val bank = stage.bank
    val activePad = stage.activePad
    val snapshot = stage.snapshot
    val master = stage.master
    val transpose = stage.transpose
    val favorites = stage.favorites
    /**
     * Opens the favorite's bank and pad through the stage directly, so the setlist position is not
     * changed.
     */
    fun playFavorite(f: FavoritePad) = stage.openSongPad(f.bankId, f.pad)
    /**
     * Converts bytes to megabytes; for example, 52,428,800 bytes reads as 50.0.
     */
    fun residentMb(): Double = stage.residentBytes() / MB
    /** Whether the next song can be played right away: true when there is no next song or
     *  its bank is the current one, false when it has no bank, otherwise whether its bank's
     *  files are ready in the loaded slots. */
    val nextReady: StateFlow<Boolean> = combine(
        setlists.current, setlists.songIndex, setlists.bankFiles, stage.slotFiles, stage.bank,
    ) { set, i, perBank, slots, currentBank ->
        val next = set?.songs?.getOrNull(i + 1) ?: return@combine true
        // A next song with no bank has nothing that can be preloaded, so it is reported as not
        // ready.
        val bankId = next.bankId ?: return@combine false
        // For example, if the set is [A, B] at index 0 and B's bank is already the current bank,
        // the result is true without checking any slot files.
        if (currentBank != null && bankId == currentBank.id) true
        else SetlistNav.ready(perBank[bankId].orEmpty(), slots)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Names of the connected MIDI devices. */
    val midiConnected: StateFlow<List<String>> = app.midiDevices.devices
        .map { list -> list.filter { it.state == MidiConnectionState.CONNECTED }.map { it.name } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Engine snapshot, polled every 500 ms while observed. */
    val engineSnapshot: StateFlow<EngineSnapshot> = flow {
        // The loop runs until collection is cancelled. WhileSubscribed(5_000) keeps it alive for 5
        // s after the last collector leaves, so a short gap between collectors does not restart
        // polling.
        while (true) {
            // engine is declared below but is only read here. This body runs once a subscriber
            // collects, which happens after construction, so engine is initialised by then.
            emit(engine.snapshot())
            delay(500)
        }
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EngineSnapshot.EMPTY)

    private val engine = app.audioEngine

    /**
     * Battery level, charge state and temperature, read off the sticky battery
     * broadcast and polled every 10 s while observed.
     */
    val battery: StateFlow<BatteryInfo?> = flow {
        while (true) {
            emit(readBattery())
            delay(10_000)
        }
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private fun readBattery(): BatteryInfo? {
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything. If no such intent exists, the result is null.
        val intent = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        return BatteryInfo(
            percent = if (level < 0 || scale <= 0) -1 else level * 100 / scale,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL,
            temperatureC = if (tenths == Int.MIN_VALUE || tenths <= 0) null else tenths / 10f,
        )
    }

    /* Setlist commands ---------------------------------------------------- */

    fun open(id: Long) = setlists.open(id)
    fun create(name: String) = setlists.create(name)
    fun rename(id: Long, name: String) = setlists.rename(id, name)
    fun duplicate(id: Long) = setlists.duplicate(id)
    fun delete(id: Long) = setlists.delete(id)
    fun addSong(song: Song) = setlists.addSong(song)
    fun updateSong(index: Int, song: Song) = setlists.updateSong(index, song)
    fun removeSong(index: Int) = setlists.removeSong(index)
    fun moveSong(from: Int, to: Int) = setlists.moveSong(from, to)

    /** The bank's pads, or empty if it can't be loaded; read on the IO thread. */
    suspend fun padsOf(bankId: Long): List<PadScene> = withContext(Dispatchers.IO) {
        // A bank that loadBank cannot find yields an empty list instead of null.
        stage.database.loadBank(bankId)?.pads ?: emptyList()
    }

    fun export(id: Long, uri: Uri) {
        // Mode "wt" truncates any existing content. If the resolver returns no stream, the export
        // is skipped without any message.
        val out = app.contentResolver.openOutputStream(uri, "wt") ?: return
        setlists.export(id, out) {}
    }

    fun importSetlist(uri: Uri) {
        // If the resolver returns no stream, the import is skipped without any message.
        val input = app.contentResolver.openInputStream(uri) ?: return
        setlists.import(input)
    }

    /**
     * Clears both controllers' messages at once, so a single dismiss action covers whichever one
     * is showing.
     */
    fun dismissMessage() {
        setlists.dismissMessage()
        stage.dismissMessage()
    }

    /* Performing (setlist-scoped) ----------------------------------------- */

    fun goToSong(index: Int) = setlists.goToSong(index)
    fun next() = setlists.next()
    fun previous() = setlists.previous()
    fun playPad(pad: Int) = setlists.playPad(pad)
    fun nudgeTranspose(delta: Int) = setlists.nudgeTranspose(delta)
    fun resetTranspose() = setlists.resetTranspose()

    /* Live shortcuts ------------------------------------------------------- */

    fun setMaster(position: Float) = stage.setMaster(position)

    /**
     * transform receives the part's current config and returns its replacement.
     */
    fun updatePart(part: Int, transform: (PartConfig) -> PartConfig) =
        stage.updatePart(part, transform)

    /** Opens the current song when live mode is entered. */
    fun enterLive() {
        val set = current.value ?: return
        // The empty check must come first, because coerceIn(0, -1) would throw an
        // IllegalArgumentException.
        if (set.songs.isEmpty()) return
        // Clamps a stale index to the set's bounds; for example, index 5 in a three-song set opens
        // song 2.
        goToSong(songIndex.value.coerceIn(0, set.songs.size - 1))
    }

    companion object {
        /** Engine `residentBytes` is bytes; the meter reads in MB. */
        private const val MB = 1024.0 * 1024.0
    }
}
