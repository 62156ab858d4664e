/*
 * Holds the setlist state for a live show and exposes it as StateFlows: the setlist list, the open
 * setlist, the current song index, the transition time, each bank's soundfonts and a user message.
 * Database work runs through launchLocked, which runs one IO coroutine under a single mutex, and
 * the *Locked helpers expect to be called inside it. goToSong pushes a song's bank, pad,
 * transpose, master, delay, metronome and backing track into StageController and TrackController.
 * Pedal next/previous counters from stage.snapshot are turned into steps through the list. The
 * open setlist id, song index and transition time are saved in SharedPreferences and restored at
 * construction without starting playback. FeatureLimits caps how many setlists, songs and songs
 * with a track are allowed.
 */
package com.synedex.setlist

import android.content.Context
import com.synedex.license.FeatureLimits
import com.synedex.stage.DelaySettings
import com.synedex.stage.StageController
import com.synedex.stage.StageDatabase
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Estado das setlists: toda escrita no banco de dados passa pelo mutex do controller.
 * Orquestra: setlist ativa, índice da musica atual, carregamento por musica e o
 * seguimento dos botões VIRAR/RETOMAR do pedal.
 */
class SetlistController(
    context: Context,
    private val stage: StageController,
    private val tracks: TrackController? = null,
    private val limits: () -> FeatureLimits = { FeatureLimits.FULL },
    private val scope: CoroutineScope,
) {
    private val db: StageDatabase = stage.database
    // Holds the open setlist id, the song index and the transition time, so a restart goes back to
    // the same point.
    private val prefs = context.getSharedPreferences("setlist", Context.MODE_PRIVATE)
    private val mutex = Mutex()

    // Reloaded from the database after each create, rename, duplicate, delete, save, open or
    // import.
    private val _setlists = MutableStateFlow<List<SetlistSummary>>(emptyList())
    val setlists: StateFlow<List<SetlistSummary>> = _setlists.asStateFlow()

    private val _current = MutableStateFlow<Setlist?>(null)
    val current: StateFlow<Setlist?> = _current.asStateFlow()

    // -1 means no song is selected, either in a new setlist or after the current one was deleted.
    private val _songIndex = MutableStateFlow(-1)
    val songIndex: StateFlow<Int> = _songIndex.asStateFlow()

    /** Tempo de transição entre músicas, em ms (0..10000). */
    private val _transitionMs = MutableStateFlow(prefs.getFloat(KEY_TRANSITION, 0f))
    val transitionMs: StateFlow<Float> = _transitionMs.asStateFlow()

    fun setTransition(ms: Float) {
        // Out-of-range input is clamped before it is saved, so 12000 is stored as 10000 and -5 as
        // 0.
        _transitionMs.value = ms.coerceIn(0f, MAX_TRANSITION_MS)
        prefs.edit().putFloat(KEY_TRANSITION, _transitionMs.value).apply()
    }

    /** Soundfonts de cada banco da setlist atual. */
    private val _bankFiles = MutableStateFlow<Map<Long, Set<String>>>(emptyMap())
    val bankFiles: StateFlow<Map<Long, Set<String>>> = _bankFiles.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Últimos contadores vistos de VIRAR/RETOMAR (-1 até o primeiro snapshot). */
    private var seenNext = -1L
    // Both counters start at -1 together, and the first snapshot only records its values, so
    // requests made before startup never move the setlist.
    private var seenPrevious = -1L

    init {
        // Setlist ativa e índice do show anterior, sem tocar nada no palco.
        launchLocked {
            // The saved id is used only if it is still in the list, so a setlist deleted elsewhere
            // leaves nothing open.
            _setlists.value = db.listSetlists()
            val id = prefs.getLong(KEY_SETLIST, -1L)
            if (_setlists.value.any { it.id == id }) {
                _current.value = db.loadSetlist(id)
                val index = prefs.getInt(KEY_SONG, -1)
                // Clamps a saved index to the current length: a saved 7 with 5 songs becomes 4,
                // and an empty setlist gives -1.
                _songIndex.value =
                    index.coerceAtMost((_current.value?.songs?.size ?: 0) - 1)
                // Track do ponto salvo, sem iniciar a reprodução.
                tracks?.openSong(_current.value?.songs?.getOrNull(_songIndex.value), false)
                // openSong gets false, so the track is opened without playing, and no stage pad is
                // opened.
                refreshBankFilesLocked()
            }
        }
        // Seguir o pedal. Só o delta de VIRAR/RETOMAR MUSICA conta.
        scope.launch {
            // This collector runs outside the mutex and calls goToSong directly.
            stage.snapshot.collect { snapshot ->
                if (seenNext < 0) {
                    seenNext = snapshot.songNextRequests
                    seenPrevious = snapshot.songPreviousRequests
                    return@collect
                }
                // Net movement since the last snapshot: next going 5 to 7 and previous going 2 to
                // 3 gives 2 - 1 = 1 step forward.
                val delta =
                    (snapshot.songNextRequests - seenNext) -
                        (snapshot.songPreviousRequests - seenPrevious)
                seenNext = snapshot.songNextRequests
                seenPrevious = snapshot.songPreviousRequests
                if (delta == 0L) return@collect
                val setlist = _current.value ?: return@collect
                val songs = setlist.songs
                // With no song selected (-1), a forward step starts from -1, while a backward step
                // starts from 0.
                val start = _songIndex.value.coerceAtLeast(if (delta > 0) -1 else 0)
                // A negative result from SetlistNav.step is dropped, so the index stays where it
                // is.
                SetlistNav.step(start, songs.size, delta)
                    .takeIf { it >= 0 }
                    ?.let(::goToSong)
            }
        }
    }

    fun open(id: Long) = launchLocked { openLocked(id) }

    fun create(name: String) = launchLocked {
        // The quota is checked against the count in memory, which init and each write reload from
        // the database.
        if (!limits().canAddSetlist(_setlists.value.size)) {
            _message.value = "Versao demo: 1 setlist. Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return@launchLocked
        }
        // A blank name becomes a numbered one, so with 2 setlists it is "Setlist 3". Names are cut
        // to 40 characters.
        val cleanName = name.trim().ifBlank { "Setlist ${_setlists.value.size + 1}" }
        openLocked(db.createSetlist(cleanName.take(40)))
    }

    fun rename(id: Long, name: String) = launchLocked {
        // A blank name is ignored. Otherwise the trimmed name, cut to 40 characters, is written to
        // the database and to the open copy, so both match.
        if (name.isBlank()) return@launchLocked
        db.renameSetlist(id, name.trim().take(40))
        _setlists.value = db.listSetlists()
        _current.value?.takeIf { it.id == id }?.let {
            _current.value = it.copy(name = name.trim().take(40))
        }
    }

    fun duplicate(id: Long) = launchLocked {
        if (!limits().canAddSetlist(_setlists.value.size)) {
            _message.value = "Versao demo: 1 setlist. Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return@launchLocked
        }
        // Only ids in the loaded list can be copied, and the copy's name with its suffix is cut to
        // 40 characters.
        val source = _setlists.value.firstOrNull { it.id == id } ?: return@launchLocked
        openLocked(db.duplicateSetlist(id, "${source.name} (copia)".take(40)))
    }

    fun delete(id: Long) = launchLocked {
        // Tracks dos backings: limpa os arquivos depois de apagar a setlist.
        val trackFiles = db.loadSetlist(id)?.songs?.mapNotNull { it.trackFile }.orEmpty()
        db.deleteSetlist(id)
        trackFiles.forEach { tracks?.cleanup(it) }
        _setlists.value = db.listSetlists()
        // Deleting the open setlist clears the stored keys too, so the next start opens nothing.
        if (_current.value?.id == id) {
            _current.value = null
            _songIndex.value = -1
            prefs.edit().remove(KEY_SETLIST).remove(KEY_SONG).apply()
        }
    }

    fun addSong(song: Song) = launchLocked {
        val current = _current.value ?: return@launchLocked
        val limits = limits()
        if (!limits.canAddSong(current.songs.size)) {
            // The track was imported before this call, so a refused song also removes its file.
            tracks?.cleanup(song.trackFile)
            _message.value =
                "Versao demo: ate ${limits.maxSongsPerSetlist} musicas por setlist. " +
                    "Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return@launchLocked
        }
        // hadTrack is false because a new song has never been counted against the track quota.
        saveLocked(current.plusSong(withinTrackLimit(song, hadTrack = false)))
    }

    /**
     * Track acima da cota: o arquivo já foi importado, então ele é apagado e a
     * musica volta sem backing, avisando o quê e por quê. Uma música que já tinha
     * track não conta de novo contra a cota.
     */
    private fun withinTrackLimit(song: Song, hadTrack: Boolean): Song {
        if (song.trackFile == null || hadTrack) return song
        val limits = limits()
        // The count is taken from the whole database, across all setlists, not just the open one.
        if (limits.canAddTrack(db.songsWithTrack())) return song
        tracks?.cleanup(song.trackFile)
        _message.value =
            "Versao demo: playback em ate ${limits.maxSongsWithTrack} musicas. " +
                "A musica foi salva sem o playback. Ative a versao completa na aba AUDIO (codigo de ativacao)."
        return song.copy(trackFile = null)
    }

    fun updateSong(index: Int, edited: Song) = launchLocked {
        val current = _current.value ?: return@launchLocked
        if (index !in current.songs.indices) return@launchLocked
        val before = current.songs[index]
        // An edit that keeps or replaces an existing track is not counted again. Only a song going
        // from no track to a track is checked.
        val song = withinTrackLimit(edited, hadTrack = before.trackFile != null)
        saveLocked(current.withSong(index, song))
        // Mudar o arquivo/nível/início do track da música atual reabre o track.
        if (index == _songIndex.value && (
                before.trackFile != song.trackFile ||
                    before.trackLevelDb != song.trackLevelDb ||
                    before.trackStart != song.trackStart
                )
        ) {
            tracks?.openSong(song, false)
        }
        // Substituiu o arquivo do backing: o antigo não fica órfão.
        if (before.trackFile != song.trackFile) {
            tracks?.cleanup(before.trackFile)
        }
    }

    fun removeSong(index: Int) = launchLocked {
        val current = _current.value ?: return@launchLocked
        if (index !in current.songs.indices) return@launchLocked
        // The song's track is removed only after the shortened list has been saved.
        saveLocked(current.minusSong(index))
        tracks?.cleanup(current.songs[index].trackFile)
        // Reposiciona o índice da música atual após a remoção.
        setSongIndex(SetlistNav.afterRemove(_songIndex.value, index, current.songs.size - 1))
    }

    fun moveSong(from: Int, to: Int) = launchLocked {
        val current = _current.value ?: return@launchLocked
        // O índice da música atual acompanha o arrastar.
        val playing = current.songs.getOrNull(_songIndex.value)
        // From the index alone, moving 1 to 3 turns a current 2 into 1, a current 1 into 3, and
        // moving 3 to 1 turns a current 2 into 3.
        val moved = current.moveSong(from, to)
        saveLocked(moved)
        // With no current song (index -1 or out of range) the index stays as it is.
        playing?.let {
            setSongIndex(
                when (_songIndex.value) {
                    from -> to.coerceIn(0, moved.songs.size - 1)
                    in (from + 1)..to -> _songIndex.value - 1
                    in to until from -> _songIndex.value + 1
                    else -> _songIndex.value
                },
            )
        }
    }

    /** Próxima musica, ativada por goToSong. */
    fun next() {
        // It runs on the caller's thread, not under the mutex, and goToSong ignores an index that
        // SetlistNav returns outside the list.
        _current.value?.let { goToSong(SetlistNav.next(_songIndex.value, it.songs.size)) }
    }

    fun previous() {
        _current.value?.let { current ->
            goToSong(SetlistNav.previous(_songIndex.value.coerceAtLeast(0), current.songs.size))
        }
    }

    /**
     * Ativa a musica `index`: banco e pad com a transição configurada, transpose,
     * master, delay e metrônomo pelo BPM e o track. Depois precarrega o banco da PRÓXIMA.
     */
    fun goToSong(index: Int) {
        val current = _current.value ?: return
        // An index outside the list returns before the index is changed, so nothing on stage
        // changes.
        val song = current.songs.getOrNull(index) ?: return
        setSongIndex(index)
        // bankId nulo = o banco da musica foi apagado: avisa na tela.
        if (song.bankId == null) {
            // The transpose, master, BPM and track below still apply when the bank is missing.
            _message.value = "\"${song.name}\": o banco desta musica foi apagado. Edite a musica e escolha outro banco."
        } else {
            stage.openSongPad(song.bankId, song.mainPad, _transitionMs.value)
        }
        stage.setGlobalTranspose(song.transpose)
        song.master?.let { stage.setMaster(it) }
        song.bpm?.let {
            // The BPM sets both the delay time, via DelaySettings.msForTempo, and the metronome
            // tempo. A song with no BPM keeps both as they were.
            stage.setDelay(stage.delay.value.copy(timeMs = DelaySettings.msForTempo(it)))
        }
        song.bpm?.let {
            stage.setMetronome(stage.metronome.value.copy(bpm = it))
        }
        // This call passes no play flag, unlike the restore in init and the reopen in updateSong,
        // which pass false.
        tracks?.openSong(song)
        // Preload do banco da próxima musica, se for outro.
        current.songs.getOrNull(index + 1)?.bankId?.let { next ->
            if (song.bankId == null || next != song.bankId) stage.preloadBank(next)
        }
    }

    fun playPad(pad: Int) {
        val current = _current.value ?: return
        val song = current.songs.getOrNull(_songIndex.value) ?: return
        // Without a selected song or a bank, nothing plays. Unlike goToSong, this call passes no
        // transition time.
        song.bankId?.let { stage.openSongPad(it, pad) }
    }

    fun nudgeTranspose(delta: Int) =
        stage.setGlobalTranspose((stage.transpose.value + delta).coerceIn(-48, 48))

    fun resetTranspose() {
        // Returns to the current song's transpose, or to 0 with no song selected.
        stage.setGlobalTranspose(_current.value?.songs?.getOrNull(_songIndex.value)?.transpose ?: 0)
    }

    fun dismissMessage() {
        _message.value = null
    }

    fun export(id: Long, out: OutputStream, done: (Boolean) -> Unit) = launchLocked {
        done(
            runCatching {
                // use closes the stream even when loading or encoding fails. The error is then
                // shown and done gets false.
                out.use { stream ->
                    val setlist = db.loadSetlist(id) ?: error("setlist not found")
                    // Only the banks that still load are exported. Missing ids are dropped.
                    val banks = setlist.bankIds.mapNotNull { db.loadBank(it) }
                    stream.write(SetlistJson.encode(setlist, banks).toByteArray())
                }
            }.onFailure {
                _message.value = "Falha ao exportar: ${it.message}"
            }.isSuccess,
        )
    }

    fun import(input: InputStream) = launchLocked {
        if (!limits().canAddSetlist(_setlists.value.size)) {
            _message.value =
                "Versao demo: 1 setlist (apague a atual para importar outra). Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return@launchLocked
        }
        runCatching {
            val payload = SetlistJson.decode(input.use { it.readBytes().toString(Charsets.UTF_8) })
            // Bancos novos no app (nunca sobrescreve)… nome único na lista atual.
            val takenBanks = db.listBanks().mapTo(mutableSetOf()) { it.name }
            val bankIds = payload.banks.map { bank ->
                val name = uniqueName(bank.name, takenBanks)
                takenBanks.add(name)
                db.createBankWithPads(name, bank.pads)
            }
            // Cota: a importacao nao fura o teto de demo — musicas excedentes e
            // tracks a mais caem (a msg avisa das musicas cortadas).
            val limits = limits()
            // Only the free track slots are given out in order: with a maximum of 3 and 2 in use,
            // the first imported song with a track keeps it and later ones lose it.
            val freeTracks = (limits.maxSongsWithTrack - db.songsWithTrack()).coerceAtLeast(0)
            var tracksLeft = freeTracks
            val wantedSongs =
                payload.songs.map { imported ->
                    imported.song.copy(bankId = imported.bankIndex?.let { bankIds.getOrNull(it) })
                }
            // Songs past maxSongsPerSetlist are cut before the track quota runs, so only kept
            // songs use track slots.
            val regulated = wantedSongs.take(limits.maxSongsPerSetlist).map { song ->
                when {
                    song.trackFile == null -> song
                    tracksLeft > 0 -> {
                        tracksLeft--
                        song
                    }
                    else -> song.copy(trackFile = null)
                }
            }
            val clippedSongs = wantedSongs.size - regulated.size
            val name = uniqueName(payload.name, db.listSetlists().mapTo(mutableSetOf()) { it.name })
            val newId = db.createSetlist(name, regulated)
            // Bancos novos entram no mapeamento e cada musica recai no proprio.
            stage.refreshBanks()
            openLocked(newId)
            // Instrumentos referenciados que nao estao na biblioteca: os bancos
            // ficaram sem essas camadas, e isso tem que ser dito.
            val missing = payload.instruments.filter { !stage.isInLibrary(it) }
            // When instruments are missing, that message replaces the song and bank counts.
            _message.value =
                if (missing.isEmpty()) {
                    "Setlist \"$name\" importada (${regulated.size} musicas, " +
                        "${bankIds.size} bancos)" +
                        if (clippedSongs > 0) ". Versao demo: ficaram as 5 primeiras musicas." else ""
                } else {
                    "Setlist \"$name\" importada. Faltam na biblioteca: " +
                        missing.joinToString { stage.displayName(it) }
                }
        }.onFailure {
            _message.value = "Arquivo de setlist invalido: ${it.message}"
        }
    }

    private fun uniqueName(name: String, taken: Set<String>): String {
        // "Show" with "Show" and "Show (2)" taken gives "Show (3)". The 30-character cut comes
        // before the suffix.
        val base = name.ifBlank { "Importado" }.take(30)
        if (base !in taken) return base
        var n = 2
        while ("$base ($n)" in taken) n++
        return "$base ($n)"
    }

    private fun launchLocked(block: suspend () -> Unit) {
        // Callers return at once. The block runs later on an IO thread, and only one block at a
        // time can hold the mutex.
        scope.launch(Dispatchers.IO) { mutex.withLock { block() } }
    }

    private fun editSongs(transform: (Setlist) -> Setlist) = launchLocked {
        val current = _current.value ?: return@launchLocked
        val next = transform(current)
        // Only a setlist that really changed is saved, so an unchanged result writes nothing.
        if (next != current) saveLocked(next)
    }

    private fun saveLocked(setlist: Setlist) {
        // The database write comes first, then the flows are updated from the setlist in hand
        // rather than reloaded.
        db.saveSongs(setlist.id, setlist.songs)
        _current.value = setlist
        _setlists.value = db.listSetlists()
        refreshBankFilesLocked()
    }

    private fun openLocked(id: Long) {
        val setlist = db.loadSetlist(id) ?: return
        _setlists.value = db.listSetlists()
        // Reopening the open setlist keeps the song index, while switching setlists resets it to
        // -1.
        if (_current.value?.id != id) setSongIndex(-1)
        _current.value = setlist
        prefs.edit().putLong(KEY_SETLIST, id).apply()
        refreshBankFilesLocked()
    }

    private fun refreshBankFilesLocked() {
        _bankFiles.value =
            (_current.value?.bankIds.orEmpty()).associateWith { db.bankSoundFonts(it) }
    }

    private fun setSongIndex(index: Int) {
        _songIndex.value = index
        prefs.edit().putInt(KEY_SONG, index).apply()
    }

    private companion object {
        const val KEY_SETLIST = "setlist"
        const val KEY_SONG = "song"
        const val KEY_TRANSITION = "transition_ms"
        const val MAX_TRANSITION_MS = 10_000f
    }
}
