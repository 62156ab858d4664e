package com.synedex.setlist

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.synedex.audio.AudioDecoder
import com.synedex.audio.EngineState
import com.synedex.audio.OxeAudioEngine
import com.synedex.cues.CuePad
import com.synedex.sampler.SamplerEnvelope
import com.synedex.sampler.SamplerMapping
import com.synedex.sampler.SamplerZone
import com.synedex.stage.StageController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Playback de trilha.
 *
 * A trilha toca no núcleo nativo. O Kotlin faz só CONTROLE: abrir o arquivo
 * como um slot de sampler e comandar o canal de playback.
 *
 * Regras:
 * - Troca de música com trilha no ar faz fade (300 ms) antes de carregar.
 * - Mudança de sample rate do device com a trilha carregada força reload.
 */
class TrackController(
    private val context: Context,
    private val engine: OxeAudioEngine,
    private val stage: StageController,
    private val scope: CoroutineScope,
) {
    val dir: File = File(context.filesDir, "tracks").apply { mkdirs() }
    private val _current = MutableStateFlow(TrackState())
    val current = _current.asStateFlow()

    /** Importação da trilha: 0..1 (null = parado). */
    private val _importing = MutableStateFlow<Float?>(null)
    val importing = _importing.asStateFlow()

    private val mutex = Mutex()

    @Volatile private var loadedSong: Song? = null

    /** Sample rate do device no último load bem-sucedido (0 = nenhum). */
    @Volatile private var loadedRate = 0

    init {
        // Vigia: se o device muda de sample rate com a trilha carregada, recarrega.
        scope.launch(Dispatchers.IO) {
            while (true) {
                delay(1_000)
                val snapshot = engine.snapshot()
                val sr = snapshot.stream.sampleRate
                val song = loadedSong
                if (song?.trackFile != null &&
                    snapshot.state == EngineState.RUNNING &&
                    sr > 0 && loadedRate != 0 && sr != loadedRate
                ) {
                    // Reloads never pass autoStart, so a sample-rate change never restarts the
                    // track. loadedRate stays 0 until the first successful load, which keeps this
                    // watcher idle until then.
                    load(song, autoStart = false, reload = true)
                }
            }
        }
    }

    /** Carrega a trilha da música. */
    fun openSong(song: Song?, autoStart: Boolean = true) = scope.launch(Dispatchers.IO) {
        // Trilha no ar: fade antes de trocar.
        if (engine.stageSnapshot().trackActive) {
            engine.trackCommand(1, 300f)
            // The extra 20 ms past the 300 ms fade lets the fade finish before load replaces the
            // slot.
            delay(320)
        }
        load(song, autoStart)
    }

    /** [TRK ▶] — manual ou COUNT-IN. */
    fun play() {
        val song = loadedSong ?: return
        // Does nothing when there is no song, no track file, or the track is missing or failed to
        // load.
        if (song.trackFile == null || _current.value.missing) return
        if (song.trackStart == TrackStart.CountIn) {
            engine.trackCommand(2)
            stage.countIn()
        } else {
            engine.trackCommand(0)
        }
    }

    fun stop() {
        engine.trackCommand(3)
        engine.trackCommand(1, 1000f)
    }

    /** Importa um áudio qualquer como trilha: converte em background para WAV
     *  no filesDir interno, mostrando o progresso. */
    fun import(uri: Uri, done: (file: String?, error: String?) -> Unit) =
        scope.launch(Dispatchers.IO) {
            _importing.value = 0f
            try {
                // Without a display name, the extension falls back to "wav".
                val name = displayName(uri) ?: "playback.wav"
                val ext = name.substringAfterLast('.', "").lowercase()
                AudioDecoder.requireAudioExtension(ext)
                val baseName = CuePad.safeName(name.substringBeforeLast('.'))
                var out = File(dir, "$baseName.wav")
                var n = 2
                // If "Song.wav" exists, this tries "Song (2).wav", then "Song (3).wav", until a
                // free name is found.
                while (out.exists()) { out = File(dir, "$baseName ($n).wav"); n++ }
                val err = AudioDecoder.importToWav(context, uri, ext, out) {
                    _importing.value = it
                }
                // error() throws, so failures reach the catch and done runs exactly once. The
                // finally block always clears the progress.
                if (err != null) error(err)
                done(out.name, null)
            } catch (t: Throwable) {
                done(null, "Playback nao importado: ${t.message}")
            } finally {
                _importing.value = null
            }
        }

    /** Remove o arquivo de trilha depois que ninguém mais o referencia. */
    fun cleanup(file: String?) = scope.launch(Dispatchers.IO) {
        if (file == null) return@launch
        // A música aberta pode continuar apontando pra ele na memória.
        if (loadedSong?.trackFile == file) return@launch
        if (stage.database.trackFileInUse(file)) return@launch
        File(dir, file).delete()
    }

    fun durationMs(file: String?): Long =
        if (file == null) 0 else AudioDecoder.wavDurationMs(File(dir, file))

    /**
     * The mutex serializes loads from openSong and the watcher. loadedSong is set before any
     * check, so a missing or failed file still counts as the loaded song. A [reload] of a song
     * that another song replaced while it waited for the mutex does nothing.
     */
    private suspend fun load(song: Song?, autoStart: Boolean, reload: Boolean = false): Unit = mutex.withLock {
        if (reload && song !== loadedSong) return
        loadedSong = song
        val file = song?.trackFile
        if (song == null || file == null) {
            engine.unloadTrack()
            _current.value = TrackState()
            return
        }
        val wav = File(dir, file)
        if (!wav.isFile) {
            // Arquivo sumiu: descarrega e marca a trilha como ausente.
            engine.unloadTrack()
            _current.value = TrackState(
                file,
                file.substringBeforeLast('.'),
                0,
                song.trackStart,
                true,
            )
            return
        }
        // Mapeamento sintético de um slot só: uma zona com o arquivo da trilha.
        val volume = song.trackLevelDb.coerceIn(-30f, 6f)
        val mapping = SamplerMapping(
            name = file,
            zones = listOf(
                SamplerZone(
                    file = file,
                    rootKey = 60, lowKey = 60, highKey = 60,
                    gainDb = volume,
                    keytrack = false, oneShot = true,
                ),
            ),
            envelope = SamplerEnvelope(
                attackMs = 1f, releaseMs = 400f, sustain = 1f,
                decayMs = 40f, velocitySens = 0f,
            ),
        )
        val error = engine.loadSamplerSlot(NATIVE_SLOT, mapping, dir.absolutePath, listOf(wav.absolutePath))
        _current.value = TrackState(
            file,
            file.substringBeforeLast('.'),
            AudioDecoder.wavDurationMs(wav),
            song.trackStart,
            error != null,
        )
        // On failure the state is already marked missing, so play() refuses, and loadedRate keeps
        // its previous value.
        if (error != null) return
        // Falls back to 48 000 when the engine reports no rate, so loadedRate is non-zero after
        // every successful load. For example, if 0 is stored as 48 000 and the device later
        // reports 44 100, the watcher reloads.
        loadedRate = engine.snapshot().stream.sampleRate.let { if (it > 0) it else 48_000 }
        if (autoStart && song.trackStart == TrackStart.OnOpen) {
            delay(AUTO_START_DELAY_MS)  // pausa curta antes do play
            engine.trackCommand(0)
        }
    }

    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    companion object {
        const val NATIVE_SLOT = 101

        private const val AUTO_START_DELAY_MS = 150L

        fun clock(ms: Long): String {
            // Negative values clamp to zero. For example, 125 400 ms gives "2:05".
            val s = (ms / 1000).coerceAtLeast(0)
            return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }
    }
}
