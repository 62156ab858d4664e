package com.synedex.stage

import android.content.Context
import com.synedex.audio.EngineState
import com.synedex.audio.OxeAudioEngine
import com.synedex.instrument.InstrumentMeta
import com.synedex.instrument.SoundFontLibrary
import com.synedex.instrument.SoundFontPreset
import com.synedex.license.Edition
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiTarget
import com.synedex.sampler.SamplerEnvelope
import com.synedex.sampler.SamplerLibrary
import com.synedex.sampler.SamplerParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stage controller: banks of pads, the instruments resident in the
 * engine's slots, the global mix, the metronome and MIDI learn.
 */
class StageController(
    context: Context,
    private val engine: OxeAudioEngine,
    private val library: SoundFontLibrary,
    private val samplers: SamplerLibrary,
    private val scope: CoroutineScope,
    private val db: StageDatabase = StageDatabase(context)
) {
    private val prefs = context.getSharedPreferences("stage", Context.MODE_PRIVATE)
    private val mutex = Mutex()

    private val _banks = MutableStateFlow<List<BankSummary>>(emptyList())
    val banks: StateFlow<List<BankSummary>> = _banks.asStateFlow()

    private val _bank = MutableStateFlow<StageBank?>(null)
    val bank: StateFlow<StageBank?> = _bank.asStateFlow()

    /** Favorite pads from any bank, persisted in the prefs. */
    private val _favorites = MutableStateFlow<List<FavoritePad>>(FavoritePad.decode(prefs.getString(KEY_FAVORITES, null)))
    val favorites: StateFlow<List<FavoritePad>> = _favorites.asStateFlow()

    init {
        // Keep the favorites in sync with bank list changes and bank switches
        scope.launch(Dispatchers.IO) {
            // Re-runs when the bank list changes, a different bank opens or a pad of the open bank
            // changes name, color or emptiness. distinctUntilChanged on that summary keeps other
            // pad edits, which emit a new StageBank with the same summary, from re-reading the
            // database.
            combine(_banks, _bank.map { it?.let { b -> b.id to b.pads.map { p -> Triple(p.name, p.color, p.isEmpty) } } }
                .distinctUntilChanged()) { banks, _ ->
                refreshFavorites(banks)
            }.collect { }
        }
    }

    private val _activePad = MutableStateFlow(-1)
    val activePad: StateFlow<Int> = _activePad.asStateFlow()

    /** File (or sampler key) resident in each engine slot, null when the slot is free. */
    private val _slotFiles = MutableStateFlow<List<String?>>(List(16) { null })
    val slotFiles: StateFlow<List<String?>> = _slotFiles.asStateFlow()

    /** Ticket of the resident instrument itself — not of "its file". */
    private val slotTickets = LongArray(16)

    private val _fileStatus = MutableStateFlow<Map<String, FileStatus>>(emptyMap())
    val fileStatus: StateFlow<Map<String, FileStatus>> = _fileStatus.asStateFlow()

    private val _presets = MutableStateFlow<Map<String, List<SoundFontPreset>>>(emptyMap())
    val presets: StateFlow<Map<String, List<SoundFontPreset>>> = _presets.asStateFlow()

    private val _snapshot = MutableStateFlow(StageSnapshot.EMPTY)
    val snapshot: StateFlow<StageSnapshot> = _snapshot.asStateFlow()

    private val _reverb = MutableStateFlow(
        ReverbSettings(
            level = prefs.getFloat(KEY_REVERB_LEVEL, ReverbSettings().level),
            size = prefs.getFloat(KEY_REVERB_SIZE, ReverbSettings().size),
            tone = prefs.getFloat(KEY_REVERB_TONE, ReverbSettings().tone)
        )
    )
    val reverb: StateFlow<ReverbSettings> = _reverb.asStateFlow()

    private val _delay = MutableStateFlow(
        DelaySettings(
            level = prefs.getFloat(KEY_DELAY_LEVEL, DelaySettings().level),
            timeMs = prefs.getFloat(KEY_DELAY_TIME, DelaySettings().timeMs),
            feedback = prefs.getFloat(KEY_DELAY_FEEDBACK, DelaySettings().feedback),
            tone = prefs.getFloat(KEY_DELAY_TONE, DelaySettings().tone),
            pingPong = prefs.getBoolean(KEY_DELAY_PINGPONG, false)
        )
    )
    val delay: StateFlow<DelaySettings> = _delay.asStateFlow()

    private val _masterEq = MutableStateFlow(
        MasterEqSettings(
            lowDb = prefs.getFloat(KEY_MEQ_LOW, 0f),
            midDb = prefs.getFloat(KEY_MEQ_MID, 0f),
            midFreq = prefs.getFloat(KEY_MEQ_MID_FREQ, MasterEqSettings().midFreq),
            midQ = prefs.getFloat(KEY_MEQ_MID_Q, MasterEqSettings().midQ),
            highDb = prefs.getFloat(KEY_MEQ_HIGH, 0f)
        ).sanitized()
    )
    val masterEq: StateFlow<MasterEqSettings> = _masterEq.asStateFlow()

    private val _metronome = MutableStateFlow(
        MetronomeSettings(
            bpm = prefs.getFloat(KEY_METRO_BPM, 120f),
            meter = Meter.entries.firstOrNull { it.name == prefs.getString(KEY_METRO_METER, null) } ?: Meter.FourFour,
            level = prefs.getFloat(KEY_METRO_LEVEL, 0.6f),
            countInBars = prefs.getInt(KEY_METRO_COUNT_IN, 1)
        ).sanitized()
    )
    val metronome: StateFlow<MetronomeSettings> = _metronome.asStateFlow()

    /** Pad copied for pasting onto another pad or bank. */
    private var clipboard: PadScene? = null

    val clipboardFull: Boolean get() = clipboard != null

    private val _master = MutableStateFlow(prefs.getFloat(KEY_MASTER, 0.8f))
    val master: StateFlow<Float> = _master.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _meta = MutableStateFlow<Map<String, InstrumentMeta>>(emptyMap())
    val meta: StateFlow<Map<String, InstrumentMeta>> = _meta.asStateFlow()

    /** True once the banks were read and the first bank was opened. */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /** Slots with a reload in flight, by index. */
    private val reloading = BooleanArray(16)

    /** Debounced save of the last edited pad (bank id to pad index). */
    private var pendingSave: Pair<Long, Int>? = null
    private var saveJob: Job? = null
    private val saveLock = Any()

    /** Set when the engine refused a scene; the poll loop pushes all scenes again. */
    @Volatile
    private var scenesDirty = false
    private var lastRepush = 0L

    val database: StageDatabase get() = db

    // region Banks

    fun refreshBanks() {
        launchLocked { _banks.value = db.listBanks() }
    }

    /**
     * Marks/unmarks a pad of the open bank as favorite. Returns false when
     * no bank is open or the toggle was refused.
     */
    fun toggleFavorite(pad: Int): Boolean {
        val bank = _bank.value ?: return false
        val next = FavoritePad.toggle(_favorites.value, bank.id, pad) ?: return false
        _favorites.value = next
        prefs.edit().putString(KEY_FAVORITES, FavoritePad.encode(next)).apply()
        // Resolve names/colors now
        scope.launch(Dispatchers.IO) { refreshFavorites(_banks.value) }
        return true
    }

    fun isFavorite(pad: Int): Boolean {
        val bank = _bank.value ?: return false
        return _favorites.value.any { it.bankId == bank.id && it.pad == pad }
    }

    /**
     * Rebuilds each favorite from its bank's current data so renames/color
     * edits propagate. The open bank's in-memory pads win; other banks are
     * read from the DB once per bank. Drops favorites whose bank or pad is
     * gone.
     */
    private fun refreshFavorites(banks: List<BankSummary>) {
        // An empty list means the banks haven't been read yet. Running here anyway would drop
        // every favorite.
        if (banks.isEmpty()) return
        val bankNames = banks.associate { it.id to it.name }
        val open = _bank.value
        val dbCache = mutableMapOf<Long, StageBank?>()
        val refreshed = _favorites.value.mapNotNull { fav ->
            val bankName = bankNames[fav.bankId] ?: return@mapNotNull null
            val source = when {
                // The open bank is taken from memory so edits not yet saved show up.
                open != null && open.id == fav.bankId -> open
                else -> dbCache.getOrPut(fav.bankId) { db.loadBank(fav.bankId) }
            } ?: return@mapNotNull null
            val scene = source.pads.getOrNull(fav.pad)?.takeIf { !it.isEmpty } ?: return@mapNotNull null
            fav.copy(
                bankName = bankName,
                padName = scene.name.ifBlank { "Pad ${fav.pad + 1}" },
                color = scene.color
            )
        }
        _favorites.value = refreshed
        prefs.edit().putString(KEY_FAVORITES, FavoritePad.encode(refreshed)).apply()
    }

    /**
     * Plays a pad of the open bank. Returns `false` when the pad is empty
     * or the engine refused to activate the scene.
     */
    fun selectPad(index: Int, fadeMs: Float = 0f): Boolean {
        val bank = _bank.value ?: return false
        // A missing index gives null, which fails the != false check and counts as empty.
        if (bank.pads.getOrNull(index)?.isEmpty != false) return false
        if (!engine.activateScene(index, fadeMs)) return false
        _activePad.value = index
        rememberPad(index)
        return true
    }

    fun openBank(id: Long) = launchLocked { openBankLocked(id) }

    fun createBank(name: String) = launchLocked {
        flushSaveLocked()
        val id = db.createBank(name.trim().ifBlank { "Banco ${_banks.value.size + 1}" })
        _banks.value = db.listBanks()
        openBankLocked(id)
    }

    /**
     * Creates a new bank from ready-made pads and opens it. On the demo,
     * pads beyond the remaining budget are stored empty and the user is told.
     */
    fun createBankWithPads(name: String, pads: List<PadScene>) = launchLocked {
        flushSaveLocked()
        // Number the name when a bank with it already exists
        val taken = _banks.value.map { it.name }.toSet()
        // Tries "name", then "name 2", "name 3" and so on, taking the first that is not already
        // used.
        val finalName = generateSequence(1) { it + 1 }
            .map { if (it == 1) name else "$name $it" }
            .first { it !in taken }

        // Keep only as many non-empty pads as the demo budget allows
        val sceneLimits = Edition.limits
        // Budget is the edition's pad ceiling minus the pads used across all banks, clamped to
        // 0..Int.MAX_VALUE. Example: ceiling 8 and 6 used leaves 2, so from 5 non-empty pads the
        // first 2 are kept.
        var budget = (sceneLimits.stagePads.toLong() - db.usedPads()).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        val truncatedPads = pads.count { !it.isEmpty }
        val kept = pads.map { pad ->
            when {
                pad.isEmpty -> pad
                // Pads are kept in list order. Empty pads pass through without using budget, and
                // pads over budget become empty, so every pad keeps its position.
                budget > 0 -> { budget--; pad }
                else -> PadScene()
            }
        }
        val keptCount = kept.count { !it.isEmpty }
        if (keptCount < truncatedPads) {
            _message.value = "Versao demo: o banco foi criado com $keptCount de $truncatedPads pads " +
                "(ate ${sceneLimits.stagePads} pads de instrumento). Ative a versao completa na " +
                "aba AUDIO (codigo de ativacao)."
        }

        val id = db.createBankWithPads(finalName, kept)
        _banks.value = db.listBanks()
        openBankLocked(id)
    }

    fun renameBank(id: Long, name: String) = launchLocked {
        val clean = name.trim().take(40).ifBlank { return@launchLocked }
        db.renameBank(id, clean)
        _banks.value = db.listBanks()
        if (_bank.value?.id == id) _bank.value = _bank.value?.copy(name = clean)
    }

    /** Clones a bank under the name "<name> (copia)" and opens the copy. */
    fun duplicateBank(id: Long) = launchLocked {
        flushSaveLocked()
        val source = _banks.value.firstOrNull { it.id == id } ?: return@launchLocked
        // The copy's pads count against the demo budget
        val padsIn = db.loadBank(id)?.pads?.count { !it.isEmpty } ?: 0
        // A source bank with no non-empty pads is copied without checking the limit.
        if (padsIn > 0 && padLimitReached(padsIn)) return@launchLocked
        val newId = db.duplicateBank(id, "${source.name} (copia)")
        _banks.value = db.listBanks()
        openBankLocked(newId)
    }

    fun deleteBank(id: Long) = launchLocked {
        // There is always at least one bank; the last one can't be deleted.
        if (_banks.value.size <= 1) {
            _message.value = "O ultimo banco nao pode ser apagado"
            return@launchLocked
        }
        // A pending edit of the open bank is written; one of the deleted bank goes with its rows.
        flushSaveLocked()
        db.deleteBank(id)
        _banks.value = db.listBanks()
        // When the deleted bank was open, the first remaining bank is opened.
        if (_bank.value?.id == id) openBankLocked(_banks.value.first().id)
    }

    // endregion

    // region Pads

    fun createPad(index: Int) = launchLocked {
        val bank = _bank.value ?: return@launchLocked
        if (!bank.pads[index].isEmpty) return@launchLocked
        if (padLimitReached()) return@launchLocked
        // Start from a copy of the active pad when there is one; otherwise
        // from the first library sound with its first bank-0 preset.
        val duplicate = _bank.value?.pads?.getOrNull(_activePad.value)?.takeIf { !it.isEmpty }
        val pad: PadScene
        if (duplicate != null) {
            // Copies the active pad with this pad's name and a color index that wraps around the
            // palette.
            pad = duplicate.copy(name = "Pad ${index + 1}", color = index % PadColors.argb.size)
        } else {
            val fallback = library.files.value.firstOrNull()?.name
                ?: samplers.instruments.value.firstOrNull()?.key
            if (fallback == null) {
                _message.value = "Importe um SoundFont ou uma pasta de WAVs na aba SONS para criar pads"
                return@launchLocked
            }
            // The new sound is added to keep so a full engine never evicts a sound this bank
            // plays.
            val soundFonts = bank.soundFonts + fallback
            ensureLoadedLocked(fallback, soundFonts) ?: return@launchLocked
            // Prefers the first preset in bank 0, then any preset. If there are no presets, no pad
            // is created.
            val preset = _presets.value[fallback]?.firstOrNull { it.bank == 0 }
                ?: _presets.value[fallback]?.firstOrNull() ?: return@launchLocked
            pad = PadScene(name = preset.name.ifBlank { "Pad ${index + 1}" }, color = index % PadColors.argb.size)
                .withPart(0, PartConfig(true, fallback, preset.bank, preset.program, preset.name))
        }
        storePadLocked(index, pad, save = true)
        // The pad is stored and saved even when the engine refuses to activate it; it just doesn't
        // become the active pad.
        if (engine.activateScene(index)) {
            _activePad.value = index
            rememberPad(index)
        }
    }

    /** Demo ceiling on instrument pads, summed over all banks. */
    private fun padLimitReached(adding: Int = 1): Boolean {
        val limits = Edition.limits
        // The full edition returns here without flushing or reading the database.
        if (limits.stagePads == Int.MAX_VALUE) return false
        flushSaveLocked() // the used count must include this session's edits
        if (limits.canAddStagePads(db.usedPads(), adding)) return false
        _message.value = "Versao demo: ate ${limits.stagePads} pads de instrumento (somando todos os bancos). " +
            "Os que voce ja tem continuam tocando. Ative a versao completa na aba AUDIO (codigo de ativacao)."
        return true
    }

    fun renamePad(index: Int, name: String) =
        editPad(index) { it.copy(name = name.trim().take(40)) }

    fun setPadColor(index: Int, color: Int) = editPad(index) { it.copy(color = color) }

    fun copyPad(index: Int) {
        clipboard = _bank.value?.pads?.getOrNull(index)
    }

    /** Paste into a pad. A new non-empty pad counts against the demo budget. */
    fun pastePad(index: Int) = launchLocked {
        val scene = clipboard ?: return@launchLocked
        val bank = _bank.value ?: return@launchLocked
        // Only filling an empty pad with a non-empty scene counts against the limit. Overwriting a
        // pad that already has content does not.
        if (bank.pads[index].isEmpty && !scene.isEmpty && padLimitReached()) return@launchLocked
        // The copy's sounds may not be resident in this bank: pull them in
        // first so the pasted pad isn't silent.
        for (source in scene.soundFonts) ensureLoadedLocked(source, bank.soundFonts + scene.soundFonts)
        storePadLocked(index, scene, save = true)
        // Re-engage the active pad so the pasted scene is the one that sounds
        if (index == _activePad.value && !scene.isEmpty) engine.activateScene(index)
    }

    /** Empties the pad. */
    fun clearPad(index: Int) = launchLocked {
        storePadLocked(index, PadScene(), save = true)
        // -1 means no pad is active.
        if (index == _activePad.value) _activePad.value = -1
    }

    fun updatePart(part: Int, transform: (PartConfig) -> PartConfig) {
        val bank = _bank.value ?: return
        val index = _activePad.value
        if (index < 0) return
        val old = bank.pads[index].parts[part]
        var updated = transform(old)
        // The source changes only through setPartSound: keep the old one.
        if (!updated.sameSource(old)) {
            updated = updated.copy(
                soundFont = old.soundFont, bank = old.bank, program = old.program
            )
        }
        // A no-op edit returns here, before the local-edit hold is started.
        if (updated == old) return
        // Holds off adoption of the engine's readback for 400 ms, so the poll doesn't copy back
        // the engine's old value before this edit arrives.
        localEditUntil = System.currentTimeMillis() + LOCAL_EDIT_HOLD_MS
        for (param in updated.changedParams(old)) {
            engine.setPartParam(part, param, updated.nativeValue(param))
        }
        // Runs on the caller's thread without the mutex, so the bank id is checked again before
        // writing.
        _bank.update { current ->
            if (current?.id != bank.id) return@update current
            current.withPad(index, current.pads[index].withPart(part, updated))
        }
        scheduleSave(bank.id, index)
    }

    /**
     * Swaps the active pad's part to another sound. Loads the instrument
     * if it is not resident (reporting errors instead of failing quietly).
     */
    fun setPartSound(part: Int, file: String, preset: SoundFontPreset) = launchLocked {
        val bank = _bank.value ?: return@launchLocked
        val index = _activePad.value
        if (index < 0) return@launchLocked
        val slot = ensureLoadedLocked(file, bank.soundFonts + file) ?: return@launchLocked
        // Re-read the bank: it may have changed while the instrument loaded.
        val live = _bank.value ?: return@launchLocked
        val pads = live.pads[index]
        val old = pads.parts[part]
        val updated = old.copy(
            enabled = true,
            soundFont = file,
            bank = preset.bank,
            program = preset.program,
            presetName = preset.name
        )
        engine.setPartSource(part, slot, preset.bank, preset.program)
        // Record the use of the file in the library metadata
        db.touch(file)
        _meta.value = db.instrumentMeta()
        // A part that was disabled gets every param sent. An enabled part gets only the params
        // that changed.
        val params = if (old.enabled) updated.changedParams(old) else PartParam.entries
        for (param in params) engine.setPartParam(part, param, updated.nativeValue(param))
        var scene = pads.withPart(part, updated)
        // Name the pad after its first sound so it's recognizable from the grid.
        if (scene.name.isBlank() || (part == 0 && scene.name == old.presetName)) {
            scene = scene.copy(name = preset.name)
        }
        // Writes over the bank re-read after the load, not over the one read before it.
        _bank.value = live.withPad(index, scene)
        scheduleSave(live.id, index)
    }

    fun removePart(part: Int) = updatePart(part) { it.copy(enabled = false, mute = false, solo = false) }

    // endregion

    // region Mix Global

    fun setMaster(position: Float) {
        val p = position.coerceIn(0f, 1f)
        localEditUntil = System.currentTimeMillis() + LOCAL_EDIT_HOLD_MS
        _master.value = p
        // While muted, only the fader value and prefs change. The engine keeps gain 0 until
        // unmuting sends the fader's gain.
        if (!outputMuted) sendMaster(Fader.toGain(p))
        prefs.edit().putFloat(KEY_MASTER, p).apply()
    }

    fun setReverb(settings: ReverbSettings) {
        val previous = _reverb.value
        localEditUntil = System.currentTimeMillis() + LOCAL_EDIT_HOLD_MS
        _reverb.value = settings
        // Level is sent through sendReverbLevel so its readback is held while in flight. Size and
        // tone are sent directly, with tone sent as damping.
        if (settings.level != previous.level) sendReverbLevel(settings.level)
        if (settings.size != previous.size) engine.setReverbParam(ReverbParam.Size, settings.size)
        if (settings.tone != previous.tone) engine.setReverbParam(ReverbParam.Damping, settings.damping)
        prefs.edit()
            .putFloat(KEY_REVERB_LEVEL, settings.level)
            .putFloat(KEY_REVERB_SIZE, settings.size)
            .putFloat(KEY_REVERB_TONE, settings.tone)
            .apply()
    }

    // endregion

    // region Library operations

    /** Bring/keep an instrument resident without changing anything on screen. */
    fun preload(file: String) = launchLocked {
        ensureLoadedLocked(file, _bank.value?.soundFonts.orEmpty() + file)
    }

    /**
     * Unloads a file and returns how many pads still use it — the number
     * goes to the confirmation dialog.
     */
    suspend fun releaseFile(file: String): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            flushSaveLocked()
            val slot = _slotFiles.value.indexOf(file)
            // The slot is marked free only if the engine unloaded it. Presets and metadata are
            // dropped either way.
            if (slot >= 0 && engine.unloadSlot(slot)) setSlot(slot, null)
            _presets.update { it - file }
            db.forgetMeta(file)
            db.padsUsing(file)
        }
    }

    suspend fun padsUsing(file: String): Int = withContext(Dispatchers.IO) {
        db.padsUsing(file)
    }

    fun refreshMeta() = scope.launch(Dispatchers.IO) { _meta.value = db.instrumentMeta() }

    /** Marks/unmarks a sound as favorite (stored in the database). */
    fun setFavorite(key: String, favorite: Boolean): Job = scope.launch(Dispatchers.IO) {
        db.setFavorite(key, favorite)
        _meta.value = db.instrumentMeta()
    }

    /** Changes an asset's category (stored in the database). */
    fun setCategory(key: String, category: String?): Job = scope.launch(Dispatchers.IO) {
        db.setCategory(key, category)
        _meta.value = db.instrumentMeta()
    }

    fun dismissMessage() { _message.value = null }

    /** SoundFont bytes + WAV data actually resident in memory. */
    fun residentBytes(): Long =
        _slotFiles.value.withIndex().sumOf { (i, f) ->
            f?.let { if (isSampler(it)) engine.slotMemoryBytes(i) else library.fileFor(it).length() } ?: 0L
        }

    fun displayName(key: String): String = key.removePrefix("wav:")

    /** Persists and applies an instrument's voicing to the slot already holding it. */
    fun setSamplerEnvelope(name: String, envelope: SamplerEnvelope) {
        // Applied to the engine only when the instrument is resident. The envelope is saved in
        // every case.
        val slot = _slotFiles.value.indexOf("wav:$name")
        if (slot >= 0) for (param in SamplerParam.entries) {
            engine.setSamplerParam(slot, param, envelope.value(param))
        }
        scope.launch(Dispatchers.IO) { samplers.saveEnvelope(name, envelope) }
    }

    // endregion

    // region Internals

    /**
     * Runs [block] on the ONE controller mutex, off the caller's thread.
     * Every mutating operation goes through here: the UI is never blocked
     * and the lock graph has a single node.
     */
    private fun launchLocked(block: suspend () -> Unit) {
        scope.launch(Dispatchers.IO) { mutex.withLock { block() } }
    }

    private fun editPad(index: Int, transform: (PadScene) -> PadScene) {
        val bank = _bank.value ?: return
        val old = bank.pads.getOrNull(index) ?: return
        val updated = transform(old)
        if (updated == old) return
        _bank.value = bank.withPad(index, updated)
        scheduleSave(bank.id, index)
    }

    /** First-ever start: one bank with the legacy instrument, if any. */
    private suspend fun seedFirstBankLocked() {
        val id = db.createBank("Banco 1")
        // Pad 0 is written only when the legacy file still exists in the library. Otherwise the
        // bank starts empty.
        library.legacyInstrument()?.let { (file, bank, program) ->
            if (library.exists(file)) {
                db.savePad(id, 0, PadScene(name = "Pad 1")
                    .withPart(0, PartConfig(true, file, bank, program)))
            }
        }
        _banks.value = db.listBanks()
    }

    // region Song cues

    /**
     * Opens a pad of any bank, as a song cue does: a plain pad switch when
     * the bank is already open, otherwise the bank is opened on that pad.
     */
    fun openSongPad(bankId: Long, pad: Int, fadeMs: Float = 0f) {
        val current = _bank.value
        if (current != null && current.id == bankId) {
            // The fast path runs only when this bank is open and the pad plays. Otherwise the
            // locked path re-reads the bank, which may change before the lock is held.
            if (selectPad(pad, fadeMs)) return
        }
        launchLocked {
            val live = _bank.value
            if (live != null && live.id == bankId) {
                val scene = live.pads.getOrNull(pad)
                if (scene != null && !scene.isEmpty && engine.activateScene(pad, fadeMs)) {
                    _activePad.value = pad
                    rememberPad(pad)
                }
            } else {
                openBankLocked(bankId, nextPad = pad, fadeMs = fadeMs)
            }
        }
    }

    /**
     * Loads a bank's instruments into free slots without opening it, so
     * the first tap after opening it lands on a resident sound.
     */
    fun preloadBank(bankId: Long) = launchLocked {
        if (_bank.value?.id == bankId) return@launchLocked
        for (source in db.bankSoundFonts(bankId)) {
            // Skips sources already resident, and stops loading once no slot is free. Preloading
            // never evicts anything.
            if (source in _slotFiles.value || null !in _slotFiles.value) continue
            if (!sourceExists(source)) continue
            ensureLoadedLocked(source, _slotFiles.value.filterNotNull().toSet())
        }
    }

    // endregion

    /**
     * Opens a bank and pushes all its scenes into the engine. Instruments
     * the bank does not use are unloaded afterwards.
     */
    private suspend fun openBankLocked(id: Long, nextPad: Int? = null, fadeMs: Float = 0f) {
        // The flush must come before _bank changes. saveNow writes only pads of the bank that is
        // open, so a pending edit of the previous bank would be dropped after the switch.
        flushSaveLocked()
        var bank = db.loadBank(id) ?: return
        prefs.edit().putLong(KEY_LAST_BANK, id).apply()

        // Make every instrument the bank uses resident, one after the other.
        for (source in bank.soundFonts) {
            // Passing the bank's own sources as keep means a full engine evicts only sounds this
            // bank does not use. A source that fails to load is reported and skipped, and the bank
            // still opens.
            ensureLoadedLocked(source, bank.soundFonts)
        }
        // This runs after the loads, because names come from the presets of resident instruments.
        bank = fillPresetNames(bank)
        _bank.value = bank
        // Packing maps each file to its current slot index, so scenes are pushed only after every
        // source of this bank is resident.
        pushScenesLocked(bank)

        // Reopen on the pad last used in this bank, or the first non-empty one.
        val remembered = nextPad ?: prefs.getInt(padKey(id), 0)
        // Falls back to the first non-empty pad. The result is -1 when every pad is empty.
        val active = remembered.takeIf { bank.pads.getOrNull(it)?.isEmpty == false }
            ?: bank.pads.indexOfFirst { !it.isEmpty }
        // A refused activation marks the scenes dirty, and the poll then repushes them and
        // activates the pad again.
        if (active >= 0 && !engine.activateScene(active, fadeMs)) scenesDirty = true
        _activePad.value = active
        if (active >= 0) rememberPad(active)

        // Then free the slots holding instruments this bank does not use.
        _slotFiles.value.forEachIndexed { slot, file ->
            if (file != null && file !in bank.soundFonts) {
                // A slot whose unload the engine refuses stays listed as occupied.
                if (engine.unloadSlot(slot)) setSlot(slot, null)
            }
        }
    }

    /**
     * Fills blank preset names from the presets of the resident instruments
     * and saves the pads that changed. A pad still named blank or "Pad N"
     * takes the name of its first sound.
     */
    private fun fillPresetNames(bank: StageBank): StageBank {
        var updated = bank
        bank.pads.forEachIndexed { i, scene ->
            var withNames = scene
            scene.parts.forEachIndexed { p, part ->
                if (part.hasSound && part.presetName.isBlank()) {
                    val preset = _presets.value[part.soundFont]
                        ?.firstOrNull { it.bank == part.bank && it.program == part.program }
                    preset?.name?.let { withNames = withNames.withPart(p, part.copy(presetName = it)) }
                }
            }
            if (withNames != scene) {
                // Leave the default "Pad N" only if no sound gave it a name
                if (withNames.name.isBlank() || withNames.name == "Pad ${i + 1}") {
                    // first { it.hasSound } cannot throw here. A changed scene means at least one
                    // part with a sound received a name.
                    withNames = withNames.copy(name = withNames.parts.first { it.hasSound }.presetName)
                }
                updated = updated.withPad(i, withNames)
                // Written straight to the database, not debounced.
                db.savePad(bank.id, i, withNames)
            }
        }
        return updated
    }

    private fun pushScenesLocked(bank: StageBank) {
        // Any refused scene marks all scenes for a later push from the poll.
        var ok = engine.clearScenes()
        val files = _slotFiles.value
        bank.pads.forEachIndexed { index, scene ->
            val stored = engine.storeScene(index, ScenePacker.pack(scene) { file ->
                files.indexOf(file).takeIf { it >= 0 }
            })
            // storeScene runs for every pad even after a refusal. A single refusal flags the whole
            // set.
            ok = stored && ok
        }
        scenesDirty = !ok
    }

    private suspend fun storePadLocked(index: Int, pad: PadScene, save: Boolean) {
        val bank = _bank.value ?: return
        _bank.value = bank.withPad(index, pad)
        val files = _slotFiles.value
        if (!engine.storeScene(index, ScenePacker.pack(pad) { file ->
                files.indexOf(file).takeIf { it >= 0 }
            })) scenesDirty = true
        if (save) db.savePad(bank.id, index, pad) else scheduleSave(bank.id, index)
    }

    /** Keys are either `wav:<name>` or a SoundFont asset/file name. */
    private fun isSampler(key: String) = key.startsWith("wav:")

    private fun sourceExists(key: String): Boolean =
        if (isSampler(key)) samplers.exists(key.removePrefix("wav:"))
        else library.exists(key)

    /** Loads a SoundFont or a sampler instrument into [slot]; returns an error message or null. */
    private suspend fun loadIntoSlot(slot: Int, key: String): String? {
        if (!isSampler(key)) return engine.loadSlot(slot, library.fileFor(key).absolutePath)
        val name = key.removePrefix("wav:")
        val mapping = samplers.mapping(name) ?: return "Mapeamento do instrumento nao encontrado"
        return engine.loadSamplerSlot(
            slot, mapping, samplers.folder(name).absolutePath, samplers.absolutePaths(name, mapping)
        )
    }

    /**
     * Finds or loads [file] and returns its slot — or `null` when it can't
     * be. A full engine evicts an instrument not listed in [keep].
     */
    private suspend fun ensureLoadedLocked(file: String, keep: Set<String>): Int? {
        // A resident source is reused; nothing is loaded.
        _slotFiles.value.indexOf(file).takeIf { it >= 0 }?.let { return it }

        if (!sourceExists(file)) {
            _fileStatus.update { it + (file to FileStatus.Failed("Arquivo nao encontrado na biblioteca")) }
            _message.value = "${displayName(file)} nao esta mais na biblioteca"
            return null
        }

        // A free slot is used first. Eviction happens only when all 16 slots are taken.
        var slot = _slotFiles.value.indexOf(null)
        if (slot < 0) {
            // No free slot: evict an instrument not in [keep].
            slot = _slotFiles.value.indexOfFirst { it != null && it !in keep }
            if (slot < 0) {
                _message.value = "Este banco ja usa 16 instrumentos diferentes " +
                    "(o maximo carregado por banco). Use o mesmo SF2 em mais pads ou divida em outro banco."
                return null
            }
        }
        _fileStatus.update { it + (file to FileStatus.Loading) }
        val error = loadIntoSlot(slot, file)
        if (error != null) {
            _fileStatus.update { it + (file to FileStatus.Failed(error)) }
            _message.value = "${displayName(file)}: $error"
            return null
        }
        _fileStatus.update { it - file }
        // Remember the resident instrument's ticket for the poll loop.
        slotTickets[slot] = engine.slotInfo(slot).ticket
        _presets.update { it + (file to engine.slotPresets(slot)) }
        setSlot(slot, file)
        return slot
    }

    private fun setSlot(slot: Int, file: String?) {
        // The list is copied so the StateFlow sees a new, unequal value and emits. Mutating in
        // place would not emit.
        _slotFiles.update { current ->
            current.toMutableList().also { it[slot] = file }
        }
        // A freed slot forgets the old instrument's ticket.
        if (file == null) slotTickets[slot] = 0L
    }

    // endregion

    // region Persistence

    private fun scheduleSave(bankId: Long, pad: Int) {
        // A pending save for the same pad only restarts the debounce. One for a different pad or
        // bank is written at once. Example: edit pad 2, then pad 5 within 400 ms; pad 2 is saved
        // now, and pad 5 after 400 ms without edits.
        synchronized(saveLock) {
            // A pending save for another pad (or bank) is written right away
            // instead of being dropped by the new debounce.
            pendingSave?.takeIf { it != bankId to pad }?.let { previous ->
                scope.launch(Dispatchers.IO) { saveNow(previous) }
            }
            pendingSave = bankId to pad
            saveJob?.cancel()
            saveJob = scope.launch(Dispatchers.IO) {
                delay(SAVE_DEBOUNCE_MS)
                // The target is taken and cleared under the lock, so when this job races
                // flushSaveLocked only one of them writes it.
                val target = synchronized(saveLock) {
                    pendingSave.also { pendingSave = null }
                }
                target?.let { saveNow(it) }
            }
        }
    }

    /**
     * Called before anything that reads, counts or copies pads in the database, and before a bank
     * switch. This keeps edits still inside the debounce from being lost or miscounted.
     */
    private fun flushSaveLocked() {
        val target = synchronized(saveLock) {
            saveJob?.cancel()
            pendingSave.also { pendingSave = null }
        }
        target?.let { saveNow(it) }
    }

    private fun saveNow(target: Pair<Long, Int>) {
        val bank = _bank.value ?: return
        // Saves the open bank's in-memory pad. When another bank is open the save is dropped, so
        // every bank switch flushes first.
        if (bank.id != target.first) return // another bank is open
        db.savePad(bank.id, target.second, bank.pads[target.second])
    }

    // endregion

    // region Metronome / EQ

    fun setMetronome(settings: MetronomeSettings) {
        val sanitized = settings.sanitized()
        val old = _metronome.value
        _metronome.value = sanitized
        // Only changed values go to the engine.
        if (sanitized.bpm != old.bpm) engine.setMetronomeParam(MetronomeParam.Bpm, sanitized.bpm)
        // A meter change sends both beats per bar and grouping.
        if (sanitized.meter != old.meter) {
            engine.setMetronomeParam(MetronomeParam.BeatsPerBar, sanitized.meter.beats.toFloat())
            engine.setMetronomeParam(MetronomeParam.Group, sanitized.meter.group.toFloat())
        }
        if (sanitized.level != old.level) engine.setMetronomeParam(MetronomeParam.Level, sanitized.level)
        prefs.edit()
            .putFloat(KEY_METRO_BPM, sanitized.bpm)
            .putString(KEY_METRO_METER, sanitized.meter.name)
            .putFloat(KEY_METRO_LEVEL, sanitized.level)
            .putInt(KEY_METRO_COUNT_IN, sanitized.countInBars)
            .apply()
    }

    /**
     * Starts/stops and RETURNS whether the engine took it. The UI must not
     * light the metronome for an engine that denied it.
     */
    fun setMetronomeRunning(on: Boolean): Boolean =
        engine.setMetronomeParam(MetronomeParam.Running, if (on) 1f else 0f)

    /** Pre-roll before the song: an explicit transport command, not a setting change. */
    fun countIn(): Boolean =
        engine.setMetronomeParam(MetronomeParam.CountIn, _metronome.value.countInBars.toFloat())

    fun setMasterEq(settings: MasterEqSettings) {
        val sanitized = settings.sanitized()
        val old = _masterEq.value
        _masterEq.value = sanitized
        for (param in MasterEqParam.entries) {
            if (sanitized.value(param) == old.value(param)) continue
            engine.setMasterEqParam(param, sanitized.value(param))
        }
        prefs.edit()
            .putFloat(KEY_MEQ_LOW, sanitized.lowDb)
            .putFloat(KEY_MEQ_MID, sanitized.midDb)
            .putFloat(KEY_MEQ_MID_FREQ, sanitized.midFreq)
            .putFloat(KEY_MEQ_MID_Q, sanitized.midQ)
            .putFloat(KEY_MEQ_HIGH, sanitized.highDb)
            .apply()
    }

    // endregion

    // region Delay

    fun setDelay(settings: DelaySettings) {
        // Level and time go through Pending senders, retried from the poll
        // when the engine is busy. Feedback/tone/ping-pong go direct.
        val sanitized = settings.copy(
            level = settings.level.coerceIn(0f, 1f),
            timeMs = settings.timeMs.coerceIn(DelaySettings.MIN_MS, DelaySettings.MAX_MS),
            feedback = settings.feedback.coerceIn(0f, DelaySettings.MAX_FEEDBACK),
            tone = settings.tone.coerceIn(0f, 1f)
        )
        val old = _delay.value
        _delay.value = sanitized
        // Level and time go through Pending, so a value the engine refuses is resent from the
        // poll.
        if (sanitized.level != old.level) delayLevelSent.send(sanitized.level) {
            engine.setDelayParam(DelayParam.Level, it)
        }
        if (sanitized.timeMs != old.timeMs) delayTimeSent.send(sanitized.timeMs) {
            engine.setDelayParam(DelayParam.TimeMs, it)
        }
        if (sanitized.feedback != old.feedback) engine.setDelayParam(DelayParam.Feedback, sanitized.feedback)
        if (sanitized.tone != old.tone) engine.setDelayParam(DelayParam.Tone, sanitized.tone)
        if (sanitized.pingPong != old.pingPong) engine.setDelayParam(DelayParam.PingPong, if (sanitized.pingPong) 1f else 0f)
        prefs.edit()
            .putFloat(KEY_DELAY_LEVEL, sanitized.level)
            .putFloat(KEY_DELAY_TIME, sanitized.timeMs)
            .putFloat(KEY_DELAY_FEEDBACK, sanitized.feedback)
            .putFloat(KEY_DELAY_TONE, sanitized.tone)
            .putBoolean(KEY_DELAY_PINGPONG, sanitized.pingPong)
            .apply()
    }

    // endregion

    private fun rememberPad(index: Int) {
        val bank = _bank.value ?: return
        prefs.edit().putInt(padKey(bank.id), index).apply()
    }

    /**
     * Pushes all persisted mix values into the engine; called at start and
     * whenever the engine starts running again.
     */
    private fun applyMixToEngine() {
        // Sends every value whether it changed or not. Master is sent as 0 while output is muted.
        sendMaster(if (outputMuted) 0f else Fader.toGain(_master.value))
        val reverbNow = _reverb.value
        sendReverbLevel(reverbNow.level)
        engine.setReverbParam(ReverbParam.Size, reverbNow.size)
        engine.setReverbParam(ReverbParam.Damping, reverbNow.damping)
        val delayNow = _delay.value
        delayLevelSent.send(delayNow.level) { engine.setDelayParam(DelayParam.Level, it) }
        delayTimeSent.send(delayNow.timeMs) { engine.setDelayParam(DelayParam.TimeMs, it) }
        engine.setDelayParam(DelayParam.Feedback, delayNow.feedback)
        engine.setDelayParam(DelayParam.Tone, delayNow.tone)
        engine.setDelayParam(DelayParam.PingPong, if (delayNow.pingPong) 1f else 0f)
        val eqNow = _masterEq.value
        for (param in MasterEqParam.entries) {
            engine.setMasterEqParam(param, eqNow.value(param))
        }
        val metronomeNow = _metronome.value
        engine.setMetronomeParam(MetronomeParam.Bpm, metronomeNow.bpm)
        engine.setMetronomeParam(MetronomeParam.BeatsPerBar, metronomeNow.meter.beats.toFloat())
        engine.setMetronomeParam(MetronomeParam.Group, metronomeNow.meter.group.toFloat())
        engine.setMetronomeParam(MetronomeParam.Level, metronomeNow.level)
    }

    // region Mix gains — single source of truth

    @Volatile
    private var localEditUntil = 0L
    @Volatile
    private var reverbSent = Float.NaN   // NaN → nothing in flight
    @Volatile
    private var reverbSentAt = 0L
    @Volatile
    private var masterSent = Float.NaN
    @Volatile
    private var masterSentAt = 0L
    @Volatile
    private var reverbPosted = true      // false → awaiting a busy engine
    @Volatile
    private var masterPosted = true
    @Volatile
    private var lastEngineState: EngineState? = null
    @Volatile
    private var runningSince = 0L

    /**
     * A value sent to the engine that may still be in flight. While it is,
     * the engine's readback is not adopted; a value the engine refused is
     * retried from the poll.
     */
    private inner class Pending(private val tolerance: Float) {
        @Volatile
        private var sent = Float.NaN
        @Volatile
        private var at = 0L
        @Volatile
        private var posted = true

        fun send(value: Float, post: (Float) -> Boolean) {
            sent = value
            at = System.currentTimeMillis()
            posted = post(value)
        }

        /** Called from the poll: drains a value the engine refused. */
        fun retry(post: (Float) -> Boolean) {
            if (!sent.isNaN() && !posted && post(sent)) {
                posted = true
                at = System.currentTimeMillis()
            }
        }

        /** True when incoming engine values can be trusted. */
        fun settled(readback: Float): Boolean {
            if (!sent.isNaN() && (kotlin.math.abs(readback - sent) < tolerance ||
                    (posted && System.currentTimeMillis() - maxOf(at, runningSince) > MASTER_CONFIRM_MS &&
                        lastEngineState == EngineState.RUNNING))
            ) sent = Float.NaN
            return sent.isNaN()
        }
    }

    private val delayLevelSent = Pending(1e-4f)
    private val delayTimeSent = Pending(5e-2f)

    /**
     * This block must stay below delayLevelSent and delayTimeSent, because Kotlin runs
     * initializers in declaration order and applyMixToEngine reads both. Placed above them,
     * construction would hit null Pending fields.
     */
    init {
        applyMixToEngine()
        scope.launch(Dispatchers.IO) {
            mutex.withLock {
                _banks.value = db.listBanks()
                if (_banks.value.isEmpty()) seedFirstBankLocked()
                val last = prefs.getLong(KEY_LAST_BANK, -1L)
                // Uses the last opened bank if it still exists, else the first. The list is never
                // empty here because of the seed above.
                val target = _banks.value.firstOrNull { it.id == last }?.id ?: _banks.value.first().id
                openBankLocked(target)
                _meta.value = db.instrumentMeta()
            }
            // Set after the lock is released. The poll follows engine scenes and controller input
            // only from this point.
            _ready.value = true
        }
        scope.launch(Dispatchers.Default) { pollEngine() }
    }

    private fun sendReverbLevel(level: Float) {
        reverbSent = level
        reverbSentAt = System.currentTimeMillis()
        reverbPosted = engine.setReverbParam(ReverbParam.Level, level)
    }

    private fun sendMaster(gain: Float) {
        masterSent = gain
        masterSentAt = System.currentTimeMillis()
        masterPosted = engine.setMasterGain(gain)
    }

    // endregion

    // region Global transpose

    private val _transpose = MutableStateFlow(0)
    val transpose: StateFlow<Int> = _transpose.asStateFlow()

    /** Transposes everything the engine plays by [semitones], clamped to ±48. */
    fun setGlobalTranspose(semitones: Int) {
        val clean = semitones.coerceIn(-48, 48)
        _transpose.value = clean
        engine.setGlobalTranspose(clean)
    }

    // endregion

    // region MIDI controller

    private val midiPrefs = context.getSharedPreferences("midi_learn", Context.MODE_PRIVATE)

    private val _midiMap = MutableStateFlow(loadMidiMap())
    val midiMap: StateFlow<Map<MidiTarget, MidiControl>> = _midiMap.asStateFlow()

    /**
     * When no knob mode is stored, the older pickup flag decides: true gives id 1, false gives id
     * 0.
     */
    private val _knobMode = MutableStateFlow(
        KnobMode.fromId(
            midiPrefs.getInt(
                KEY_KNOB_MODE, if (midiPrefs.getBoolean(KEY_PICKUP, true)) 1 else 0
            )
        )
    )
    val knobMode: StateFlow<KnobMode> = _knobMode.asStateFlow()

    /** While non-null, the next external controller touch becomes its control. */
    private val _learning = MutableStateFlow<MidiTarget?>(null)
    val learning: StateFlow<MidiTarget?> = _learning.asStateFlow()

    private var learnJob: Job? = null
    private var seenBankNext = -1L
    private var seenBankPrevious = -1L

    init { applyMidiMapToEngine() }

    /**
     * Targets whose stored value fails to parse are left unmapped.
     */
    private fun loadMidiMap(): Map<MidiTarget, MidiControl> =
        MidiTarget.entries.mapNotNull { target ->
            midiPrefs.getString(target.name, null)?.let { serialized ->
                MidiControl.parse(serialized)?.let { target to it }
            }
        }.toMap()

    private fun applyMidiMapToEngine() {
        engine.setMidiKnobMode(_knobMode.value)
        MidiTarget.entries.forEach { target ->
            engine.setMidiMapping(target, _midiMap.value[target])
        }
    }

    /**
     * Waits up to [LEARN_TIMEOUT_MS] for the next control the engine reports
     * and assigns it to [target].
     */
    fun learn(target: MidiTarget) {
        // Starting a new learn cancels any learn still waiting.
        learnJob?.cancel()
        _learning.value = target
        learnJob = scope.launch(Dispatchers.Default) {
            // The baseline is read from the engine, not from the cached poll snapshot. A control
            // moved before learning started is never captured; after that, the poll snapshot is
            // checked every 30 ms.
            val baseline = engine.stageSnapshot().lastControlSeq
            val deadline = System.currentTimeMillis() + LEARN_TIMEOUT_MS
            var claimed: MidiControl? = null
            while (claimed == null && System.currentTimeMillis() < deadline) {
                delay(30)
                val snap = _snapshot.value
                if (snap.lastControlSeq != baseline) {
                    claimed = MidiControl.fromCapture(snap.lastControl)
                }
            }
            _learning.value = null
            val control = claimed
            if (control == null) {
                _message.value = "Nenhum controle recebido: mexa o fader/botao logo depois de tocar em APRENDER"
                return@launch
            }
            assign(target, control)
        }
    }

    fun cancelLearn() {
        learnJob?.cancel()
        _learning.value = null
    }

    /** Manual pick/clear of the control for [target]. */
    fun assign(target: MidiTarget, control: MidiControl?) {
        val map = _midiMap.value.toMutableMap()
        if (control != null) {
            // one control, one target: re-learning never leaves the old one
            // still firing somewhere else
            map.entries.filter { it.value == control && it.key != target }
                .forEach { (t, _) ->
                    map.remove(t)
                    engine.setMidiMapping(t, null)
                    midiPrefs.edit().remove(t.name).apply()
                }
            map[target] = control
            midiPrefs.edit().putString(target.name, control.serialize()).apply()
        } else {
            map.remove(target)
            midiPrefs.edit().remove(target.name).apply()
        }
        _midiMap.value = map
        // A null control clears the engine mapping for the target.
        engine.setMidiMapping(target, control)
    }

    /** Toggle the channel filter of an assigned control. */
    fun setAnyChannel(target: MidiTarget, any: Boolean) {
        val current = _midiMap.value[target] ?: return
        // -1 means any channel. Turning the filter off puts a control learned as -1 on channel 0;
        // otherwise its own channel is kept.
        val channel = if (any) -1 else maxOf(0, current.channel)
        if (channel == current.channel) return
        assign(target, current.copy(channel = channel))
    }

    fun setKnobMode(mode: KnobMode) {
        _knobMode.value = mode
        midiPrefs.edit().putInt(KEY_KNOB_MODE, mode.nativeId).apply()
        engine.setMidiKnobMode(mode)
    }

    /**
     * Called from the poll: bank switch requests from the MIDI controller,
     * and part, master and reverb changes made on the engine side.
     */
    private fun followController(snap: StageSnapshot) {
        // Bank requests: apply the net change since the last poll.
        if (seenBankNext < 0) {
            // Reached only on the first poll, while the seen counters are still -1. It records the
            // engine's counters as a baseline, so requests counted before this point never switch
            // banks.
            seenBankNext = snap.bankNextRequests
            seenBankPrevious = snap.bankPreviousRequests
        }
        if (snap.bankNextRequests != seenBankNext || snap.bankPreviousRequests != seenBankPrevious) {
            // Net bank steps are taken from both counters. Example: next goes from 5 to 7 and
            // previous from 2 to 3, so delta = 2 - 1 = 1, one bank forward.
            val delta = (snap.bankNextRequests - seenBankNext) - (snap.bankPreviousRequests - seenBankPrevious)
            seenBankNext = snap.bankNextRequests
            seenBankPrevious = snap.bankPreviousRequests
            val banks = _banks.value
            val currentId = _bank.value?.id
            val index = banks.indexOfFirst { it.id == currentId }
            if (delta != 0L && banks.size > 1 && index >= 0) {
                // floorMod wraps both ways. Example: index 0, delta -1, 3 banks gives bank 2.
                val requested = banks[Math.floorMod(index.toLong() + delta, banks.size.toLong()).toInt()]
                openBank(requested.id)
            }
        }

        // Engine-side values are not adopted right after an edit from the app.
        if (System.currentTimeMillis() < localEditUntil) return
        val bank = _bank.value ?: return
        // Part values are adopted only when the engine's active scene is the pad shown here.
        // Otherwise the readback belongs to a different pad.
        val index = _activePad.value.takeIf { it >= 0 && it == snap.activeScene } ?: return
        var pad = bank.pads[index]
        for (part in 0 until 4) {
            val p = pad.parts[part]
            if (!p.hasSound) continue
            var volume = Fader.fromGain(snap.partVolumeGain[part])
            // Volume is compared in the gain domain with a 1e-4 tolerance.
            val volumeMoved = kotlin.math.abs(Fader.toGain(p.volume) - snap.partVolumeGain[part]) > 1e-4f
            val muteMoved = p.mute != snap.partMute[part]
            if (volumeMoved || muteMoved) {
                // When only mute moved, the stored fader position is kept, so a gain-to-fader
                // round trip never drifts the volume.
                if (!volumeMoved) volume = p.volume
                pad = pad.withPart(part, p.copy(volume = volume, mute = snap.partMute[part]))
            }
        }
        if (pad != bank.pads[index]) {
            // The bank id is checked again inside update, because a bank switch may land between
            // the read and this write. Without the check, a pad index from the old bank would be
            // written into the new one.
            _bank.update { current ->
                if (current?.id != bank.id) return@update current
                current.withPad(index, pad)
            }
            scheduleSave(bank.id, index)
        }

        // Adopt master and reverb levels from the engine once nothing sent
        // from here is still pending.
        masterSent.let { if (!it.isNaN()) {
            // An in-flight master gain is released in one of two cases. Either the engine reads it
            // back within 1e-4, or it was posted and more than MASTER_CONFIRM_MS (1.5 s) has
            // passed while the engine is running. That clock starts at whichever is later: the
            // send or the last switch to RUNNING.
            if (kotlin.math.abs(snap.masterGain - it) < 1e-4f || (masterPosted &&
                System.currentTimeMillis() - maxOf(masterSentAt, runningSince) > MASTER_CONFIRM_MS && lastEngineState == EngineState.RUNNING)) masterSent = Float.NaN
        } }
        // The engine's gain replaces the fader only when nothing is in flight. It is skipped while
        // muted because muting sends a gain of 0, and adopting that would drop the fader to zero.
        if (!outputMuted && masterSent.isNaN() &&
            kotlin.math.abs(Fader.toGain(_master.value) - snap.masterGain) > 1e-4f) {
            _master.value = Fader.fromGain(snap.masterGain)
            prefs.edit().putFloat(KEY_MASTER, _master.value).apply()
        }
        reverbSent.let { if (!it.isNaN()) {
            if (kotlin.math.abs(snap.reverbLevel - it) < 1e-4f || (reverbPosted &&
                System.currentTimeMillis() - maxOf(reverbSentAt, runningSince) > MASTER_CONFIRM_MS && lastEngineState == EngineState.RUNNING)) reverbSent = Float.NaN
        } }
        if (reverbSent.isNaN() && kotlin.math.abs(_reverb.value.level - snap.reverbLevel) > 1e-4f) {
            _reverb.update { it.copy(level = snap.reverbLevel) }
            prefs.edit().putFloat(KEY_REVERB_LEVEL, snap.reverbLevel).apply()
        }
    }

    // endregion

    private suspend fun pollEngine() {
        delay(POLL_MS)
        while (true) {
            val snap = engine.stageSnapshot()

            // When the engine (re)starts running, push the whole mix again.
            val state = engine.snapshot().state
            // This fires only on the transition into RUNNING. runningSince restarts the confirm
            // window, so time spent stopped never counts as the engine confirming a value.
            if (state == EngineState.RUNNING && lastEngineState != EngineState.RUNNING) {
                runningSince = System.currentTimeMillis()
                applyMixToEngine()
            }
            lastEngineState = state
            // The poll resends a master or reverb value that the engine refused. Once accepted,
            // posted flips and the confirm window restarts from now.
            masterSent.let { if (!it.isNaN() && !masterPosted && engine.setMasterGain(it)) {
                masterPosted = true; masterSentAt = System.currentTimeMillis()
            } }
            reverbSent.let { if (!it.isNaN() && !reverbPosted && engine.setReverbParam(ReverbParam.Level, it)) {
                reverbPosted = true; reverbSentAt = System.currentTimeMillis()
            } }
            delayLevelSent.retry { engine.setDelayParam(DelayParam.Level, it) }
            delayTimeSent.retry { engine.setDelayParam(DelayParam.TimeMs, it) }
            _snapshot.value = snap

            // Repushes are throttled to one per REPUSH_MS (1 s).
            if (scenesDirty && System.currentTimeMillis() - lastRepush > REPUSH_MS) {
                lastRepush = System.currentTimeMillis()
                launchLocked {
                    val bank = _bank.value
                    // scenesDirty is checked again under the lock, since an earlier push may have
                    // already succeeded.
                    if (scenesDirty && bank != null) {
                        pushScenesLocked(bank)
                        _activePad.value.takeIf { it >= 0 }?.let { engine.activateScene(it) }
                    }
                }
            }

            // Follow scene changes made on the engine side.
            // A scene whose pad is empty (cleared while the engine still reports it) is not followed.
            if (_ready.value && snap.activeScene >= 0 && snap.activeScene != _activePad.value &&
                _bank.value?.pads?.getOrNull(snap.activeScene)?.isEmpty == false) {
                _activePad.value = snap.activeScene
                rememberPad(snap.activeScene)
            }

            if (_ready.value) followController(snap)

            // Reload an instrument whose sample rate no longer matches, only
            // while the slot still holds the instrument with the known ticket
            // and no reload of it is in flight.
            snap.slots.forEachIndexed { slot, state ->
                val file = _slotFiles.value[slot]
                if (state.rateMismatch && file != null && state.adoptedTicket == slotTickets[slot] &&
                    !reloading[slot]) {
                    // The flag is set before the locked job is queued, so the following 60 ms
                    // ticks don't queue duplicate reloads while it waits for the mutex. finally
                    // clears it on failure or cancellation too.
                    reloading[slot] = true
                    launchLocked {
                        try {
                            // The slot may have been freed or reassigned between the poll and
                            // taking the lock.
                            if (_slotFiles.value[slot] != file) return@launchLocked
                            loadIntoSlot(slot, file)?.let {
                                _message.value = "${displayName(file)}: $it"
                                // Failed reload keeps the resident ticket:
                                // the mismatch would come back on every tick.
                            } ?: run { slotTickets[slot] = engine.slotInfo(slot).ticket }
                        } finally {
                            reloading[slot] = false
                        }
                    }
                }
            }
            delay(POLL_MS)
        }
    }

    /** While muted, the engine's master gain is not adopted as the fader value. */
    @Volatile
    private var outputMuted = false

    fun setOutputMuted(muted: Boolean) {
        // masterSent is set before the flag flips, so the poll's adoption is already held off at
        // the switch.
        sendMaster(if (muted) 0f else Fader.toGain(_master.value))
        outputMuted = muted
    }

    fun isInLibrary(key: String): Boolean = sourceExists(key)

    private fun padKey(bankId: Long) = "last_pad_$bankId"

    sealed interface FileStatus {
        data object Loading : FileStatus
        data class Failed(val message: String) : FileStatus
    }

    companion object {
        private const val SAVE_DEBOUNCE_MS = 400L
        private const val LOCAL_EDIT_HOLD_MS = 400L
        private const val MASTER_CONFIRM_MS = 1_500L
        const val POLL_MS = 60L
        private const val REPUSH_MS = 1_000L

        private const val KEY_MASTER = "master"
        private const val KEY_REVERB_LEVEL = "reverb_level"
        private const val KEY_REVERB_SIZE = "reverb_size"
        private const val KEY_REVERB_TONE = "reverb_tone"
        private const val KEY_LAST_BANK = "last_bank"
        private const val KEY_PICKUP = "pickup"
        private const val KEY_KNOB_MODE = "knob_mode"
        private const val KEY_DELAY_LEVEL = "delay_level"
        private const val KEY_DELAY_TIME = "delay_time"
        private const val KEY_DELAY_FEEDBACK = "delay_feedback"
        private const val KEY_DELAY_TONE = "delay_tone"
        private const val KEY_DELAY_PINGPONG = "delay_pingpong"
        private const val KEY_MEQ_LOW = "master_eq_low"
        private const val KEY_MEQ_MID = "master_eq_mid"
        private const val KEY_MEQ_MID_FREQ = "master_eq_mid_freq"
        private const val KEY_MEQ_MID_Q = "master_eq_mid_q"
        private const val KEY_MEQ_HIGH = "master_eq_high"
        private const val KEY_METRO_BPM = "metronome_bpm"
        private const val KEY_METRO_METER = "metronome_meter"
        private const val KEY_METRO_LEVEL = "metronome_level"
        private const val KEY_METRO_COUNT_IN = "metronome_count_in"
        private const val LEARN_TIMEOUT_MS = 15_000L
        private const val KEY_FAVORITES = "live_favorites"
    }
}
