package com.synedex.recording

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import com.synedex.audio.AudioDecoder
import com.synedex.audio.AudioEncoder
import com.synedex.audio.OxeAudioEngine
import com.synedex.audio.RecordingFormat
import com.synedex.diag.SessionRecorder
import com.synedex.license.Edition
import com.synedex.stage.StageController
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Recordings: starts and stops engine recordings, converts, lists, plays and
 * exports them. Record requests in the [StageController] snapshot drive [toggle].
 */
class RecordingController(
    private val context: Context,
    private val engine: OxeAudioEngine,
    private val stage: StageController,
    private val log: SessionRecorder,
    private val scope: CoroutineScope,
) {
    /** Files live in app-private storage. */
    val dir: File = File(context.filesDir, "recordings").apply { mkdirs() }

    private val _state = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    private val _files = MutableStateFlow<List<RecordingFile>>(emptyList())
    val files: StateFlow<List<RecordingFile>> = _files.asStateFlow()

    /** One-shot user-facing messages (export result, errors); null = none. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _listening = MutableStateFlow<String?>(null)   // name playing
    val listening: StateFlow<String?> = _listening.asStateFlow()

    private var player: MediaPlayer? = null
    private var poll: Job? = null
    private var seenRequests = -1L

    /** Recording format chosen by the user (persisted). */
    private val prefs = context.getSharedPreferences("recording", Context.MODE_PRIVATE)
    /**
     * A stored name that is absent or unknown falls back to WAV.
     */
    private val _format = MutableStateFlow(
        RecordingFormat.entries.find { it.name == prefs.getString("format", null) } ?: RecordingFormat.WAV
    )
    val format: StateFlow<RecordingFormat> = _format.asStateFlow()

    fun setFormat(f: RecordingFormat) {
        // Demo records WAV only; compressed formats are a full-version feature.
        if (f != RecordingFormat.WAV && !Edition.limits.compressedRecording) {
            _message.value = "Versao demo: grava em WAV. FLAC e M4A ficam na versao completa. Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return
        }
        // On refusal the previous format stays selected and the preference is left unchanged.
        if (!AudioEncoder.available(f)) {
            _message.value = "Este aparelho nao tem codificador ${f.name}: a gravacao continua em WAV."
            return
        }
        _format.value = f
        prefs.edit().putString("format", f.name).apply()
    }

    /** Conversion progress (0..1) after stop; null when idle. */
    private val _converting = MutableStateFlow<Float?>(null)
    val converting: StateFlow<Float?> = _converting.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) { refreshFiles() }
        // Record requests from the stage snapshot toggle recording.
        scope.launch {
            stage.snapshot.collect { s ->
                if (seenRequests < 0) seenRequests = s.recordRequests  // ignore presses from before this session
                else if (s.recordRequests != seenRequests) {
                    // The parity of the press count decides the flip. From 3 to 6 gives n = 3 and
                    // toggles once, while 3 to 5 gives n = 2 and leaves the state alone. A drop in
                    // the count gives a negative n, whose remainder is never 1, so it never
                    // toggles.
                    val n = s.recordRequests - seenRequests
                    seenRequests = s.recordRequests
                    if (n % 2 == 1L) toggle()   // odd number of presses since last seen → flip
                }
            }
        }
    }

    fun toggle(): Job = if (_state.value.active) stop() else start()

    /** Start is launched on [Dispatchers.IO]. */
    fun start(): Job = scope.launch(Dispatchers.IO) {
        if (_state.value.active) return@launch
        // Refuse to start when storage is nearly full.
        val freeMb = dir.usableSpace / (1024 * 1024)
        if (freeMb < MIN_FREE_MB) {
            _message.value = "Pouco espaco livre (${freeMb} MB): libere espaco antes de gravar."
            return@launch
        }
        // Locale.US keeps the digits ASCII. Hyphens replace colons in the time part of the file
        // name.
        val name = "Gravacao ${SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(Date())}.wav"
        val outFile = File(dir, name)
        val err = engine.startRecording(outFile.absolutePath)
        if (err != null) {
            // Removes any file left behind when the engine refuses to start.
            outFile.delete()
            _message.value = "Gravacao nao iniciou: $err"
            return@launch
        }
        log.info("REC", "gravacao iniciada: $name")
        _state.value = RecordingState(active = true, file = name)
        poll = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // status, frames, drops, stop reason, sample rate
                val rs = engine.recordStatus()
                // Clamping the rate to at least 1 avoids dividing by zero before the engine
                // reports one. At 48000 Hz, 96000 frames give 2000 ms and a size of 44 + 384000
                // bytes.
                val rate = rs[4].coerceAtLeast(1)
                val frames = rs[1]
                _state.value = _state.value.copy(
                    elapsedMs = frames * 1000 / rate,
                    bytes = 44 + frames * 4,  // WAV header + 4 bytes per frame
                    droppedFrames = rs[2],
                )
                // Demo limit: finalize at the cap. What was recorded is kept.
                val cap = Edition.limits.maxRecordingMs
                // A cap of 0 means no limit. The minutes in the message use integer division, so
                // 300000 ms shows as 5.
                if (cap > 0 && _state.value.elapsedMs >= cap) {
                    _message.value = "Versao demo: gravacoes de ate ${cap / 60_000} minutos. " +
                        "O que foi gravado esta salvo. Ative a versao completa na aba AUDIO (codigo de ativacao)."
                    finish()
                    break
                }
                // recording ended itself (disk full mid-recording, 6 h WAV
                // limit or write error): close cleanly, keep what was written.
                if (rs[0] == 0L && rs[3] != 0L && rs[3] != 1L) {
                    _message.value = when (rs[3]) {
                        2L -> "Gravacao parada: pouco espaco livre. O que foi gravado esta salvo."
                        3L -> "Gravacao parada: limite de tamanho do arquivo WAV (cerca de 6 h). O que foi gravado esta salvo."
                        else -> "Gravacao parada: erro ao escrever o arquivo."
                    }
                    finish()
                    break
                }
                delay(500)
            }
        }
    }

    /** Stop off the caller's thread. */
    fun stop(): Job = scope.launch(Dispatchers.IO) { finish() }

    private fun finish() {
        var wavToConvert: File? = null
        // Both stop() and the poll loop (cap or self-stop) can call finish. The lock and the
        // active check make the second caller return without stopping twice. Conversion runs after
        // the lock is released.
        synchronized(this) {
        if (!_state.value.active) return
        val total = engine.stopRecording()
        // When finish runs from the poll loop, this cancels the loop's own job, and the break that
        // follows ends it.
        poll?.cancel(); poll = null
        val s = _state.value
        // The state must be reset before refreshFiles, which hides the file named in the state, so
        // the finished file now shows in the list.
        _state.value = RecordingState()
        log.info("REC", "gravacao encerrada: ${s.file}, ${s.elapsedMs / 1000} s, ${s.droppedFrames} quadros perdidos")
        val wav = s.file?.let { File(dir, it) }
        if (total == 0L) {
            wav?.delete()          // zero frames written; nothing to convert
        } else {
            wavToConvert = wav
        }
        }
        refreshFiles()             // WAV visible immediately
        wavToConvert?.let { f ->
            convert(f)             // blocking: we are off the main thread
            refreshFiles()
        }
    }

    /**
     * Re-encodes the finished WAV to the chosen format. The WAV is deleted
     * only when encoding succeeds; otherwise it is kept and the user is told.
     */
    private fun convert(wav: File) {
        // Demo records WAV only: compressed formats are a full-version feature.
        val fmt = if (Edition.limits.compressedRecording) _format.value else RecordingFormat.WAV
        if (fmt == RecordingFormat.WAV || !wav.isFile) return
        // For example, "Gravacao x.wav" becomes "Gravacao x.flac".
        val target = File(dir, wav.name.removeSuffix(".wav") + "." + fmt.extension)
        _converting.value = 0f
        val error = AudioEncoder.encode(wav, target, fmt) { p -> _converting.value = p }
        _converting.value = null
        if (error == null) {
            log.info("REC", "convertida para ${fmt.name}: ${target.name} " +
                "(${target.length() / 1024} KB, WAV ${wav.length() / 1024} KB)")
            wav.delete()
        } else {
            log.warn("REC", "conversao ${fmt.name} falhou: $error")
            _message.value = "Nao foi possivel converter para ${fmt.name} ($error). A gravacao ficou em WAV."
        }
    }

    private fun durationOf(f: File): Long {
        // WAVs are measured by AudioDecoder; other formats fall back to MediaMetadataRetriever.
        if (f.extension.equals("wav", ignoreCase = true)) return AudioDecoder.wavDurationMs(f)
        // Any failure to read the metadata shows the duration as 0.
        return runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(f.absolutePath)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                } finally { release() }
            }
        }.getOrDefault(0L)
    }

    private fun refreshFiles() {
        // The file still being written is left out of the list.
        val recording = _state.value.file
        _files.value = (dir.listFiles { f ->
            f.isFile && f.extension.lowercase() in setOf("wav", "flac", "m4a") && f.name != recording
        } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .map { RecordingFile(it, durationOf(it)) }
    }

    fun delete(f: RecordingFile) = scope.launch(Dispatchers.IO) {
        // Playback is stopped before the file it is reading is deleted.
        if (_listening.value == f.name) stopListening()
        f.file.delete()
        refreshFiles()
    }

    /** Copies the recording to the document at [uri]. */
    fun export(f: RecordingFile, uri: Uri) = scope.launch(Dispatchers.IO) {
        _message.value = runCatching {
            // Mode "wt" truncates an existing document. A null stream is turned into the failure
            // message.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                f.file.inputStream().use { it.copyTo(out) }
            } ?: error("nao foi possivel criar o arquivo")
            "Gravacao exportada."
        }.getOrElse { "Falha ao exportar: ${it.message}" }
    }

    fun listen(f: RecordingFile) {
        // Tapping the recording that is playing stops it. Any other recording first stops the
        // current player.
        if (_listening.value == f.name) { stopListening(); return }
        stopListening()
        runCatching {
            player = MediaPlayer().apply {
                // Held at once, so that a file that fails to prepare is still released below.
                player = this
                setDataSource(f.file.absolutePath)
                setOnCompletionListener { stopListening() }
                prepare()
                start()
            }
            _listening.value = f.name
        }.onFailure { stopListening(); _message.value = "Nao foi possivel tocar: ${it.message}" }
    }

    fun stopListening() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        _listening.value = null
    }

    fun dismissMessage() { _message.value = null }

    companion object {
        const val MIN_FREE_MB = 300L
    }
}
