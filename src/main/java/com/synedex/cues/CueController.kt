/*
 * Manages the audio pads. It copies imported audio into a private folder as .wav files, keeps each
 * pad's settings in both a StateFlow and SharedPreferences, and rebuilds a sampler mapping that is
 * loaded into the engine's cue slot. The public edit methods launch coroutines on the given scope
 * and change pads through update, then call reload to push the mapping. A background loop checks
 * the engine every second and reloads when the running stream's sample rate differs from the rate
 * recorded at the last successful load.
 */
package com.synedex.cues

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.synedex.audio.AudioDecoder
import com.synedex.audio.EngineState
import com.synedex.audio.OxeAudioEngine
import com.synedex.license.Edition
import com.synedex.monitor.MonitorController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ciclo de vida dos pads de áudio: importa arquivos pra storage interno,
 * guarda a config de cada pad, reconstrói o mapeamento no slot 100 do motor
 * nativo e dispara/para os pads.
 */
class CueController(
    private val context: Context,
    private val engine: OxeAudioEngine,
    private val scope: CoroutineScope,
) {
    /** Pasta dos .wav dos pads. */
    val dir: File = File(context.filesDir, "cues").apply { mkdirs() }
    /**
     * Holds one set of keys per pad index ("pad<i>_name", "_file", "_mode", "_level", "_out").
     * update writes them and readPad reads them. It must be declared before _pads, because
     * initializers run in order and _pads calls readPad.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("cues", Context.MODE_PRIVATE)
    /**
     * Lets only one reload run at a time, so the rate check and user edits never load the slot
     * concurrently. update itself is not under this lock.
     */
    private val mutex = Mutex()

    /**
     * The list holds CuePad.COUNT entries, and each position is the pad number sent to the engine.
     */
    private val _pads = MutableStateFlow(List(CuePad.COUNT) { readPad(it) })
    val pads: StateFlow<List<CuePad>> = _pads.asStateFlow()

    /** Mensagem de status/erro pra UI (importação, slot, etc). */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) {
            reload()
            // Se a taxa de amostragem do motor mudar desde o último carregamento,
            // recarrega o mapeamento.
            while (true) {
                delay(1000)
                val snapshot = engine.snapshot()
                val rate = snapshot.stream.sampleRate
                // loadedRate is 0 until a load succeeds, so nothing is reloaded before then. For
                // example, after loading at 48000, a running engine that reports 44100 triggers a
                // reload.
                if (snapshot.state == EngineState.RUNNING && rate > 0 && loadedRate != 0 && rate != loadedRate) {
                    reload()
                }
            }
        }
    }

    @Volatile
    private var loadedRate = 0

    /**
     * Command 0 triggers and command 1 stops. In stopAll, pad -1 addresses every pad. reload uses
     * command 2 to set each pad's mode.
     */
    fun trigger(pad: Int): Boolean = engine.cueCommand(0, pad)
    fun stop(pad: Int): Boolean = engine.cueCommand(1, pad)
    fun stopAll(): Boolean = engine.cueCommand(1, -1)

    fun dismissMessage() { _message.value = null }

    /** Importa [uri] pro storage interno e associa ao pad. Pad vazio ganha nome do arquivo. */
    fun importFile(pad: Int, uri: Uri): Job = scope.launch(Dispatchers.IO) {
        // The demo check runs before busy is set, so a rejected import never toggles busy.
        if (!Edition.limits.cuePadAllowed(pad)) {
            _message.value = "Versao demo: ${Edition.limits.cuePads} pads de audio. Ative a versao completa na aba AUDIO (codigo de ativacao)."
            return@launch
        }
        _busy.value = true
        try {
            // Falls back when the name query fails or returns no row. That gives stem "audio" and
            // extension "wav".
            val displayName = displayName(uri) ?: "audio.wav"
            val stem = CuePad.safeName(displayName.substringBeforeLast('.'))
            // For "Kick.MP3", this gives ext "mp3", stem safeName("Kick") and output "Kick.wav",
            // or "Kick (2).wav" if that name is taken. A name without a dot gives an empty
            // extension.
            val ext = displayName.substringAfterLast('.', "").lowercase()
            AudioDecoder.requireAudioExtension(ext)
            val out = uniqueFile("$stem.wav")
            // A non-null result is an error text. Throwing it reaches the catch below, which shows
            // it in message.
            AudioDecoder.importToWav(context, uri, ext, out)?.let {
                throw IllegalStateException(it)
            }
            val old = _pads.value[pad]
            update(pad, old.copy(name = old.name.ifBlank { stem }, file = out.name))
            // Runs after update, so the check sees the new list and keeps a file that another pad
            // still uses.
            removeIfUnused(old.file)
            reload()
        } catch (t: Throwable) {
            _message.value = "Audio nao importado: ${t.message}"
        } finally {
            _busy.value = false
        }
    }

    /** Atualiza um pad (modo/nivel/saida/nome) e regera mapeamento quando preciso. */
    fun setPad(pad: Int, value: CuePad): Job = scope.launch(Dispatchers.IO) {
        val old = _pads.value[pad]
        update(pad, value)
        // Recarrega o mapeamento quando muda modo, nivel ou arquivo.
        if (value.mode != old.mode || value.levelDb != old.levelDb || value.file != old.file) {
            reload()
        }
        if (value.output != old.output) {
            // A change of output alone is sent straight to the monitor without rebuilding the
            // mapping: 1f selects Monitor and 0f selects Main.
            engine.setMonitorParam(MonitorController.PARAM_CUE_OUTPUT, if (value.output == CueOutput.Monitor) 1f else 0f, pad)
        }
    }

    /**
     * Stops the pad first, resets it to defaults and deletes its file if unused. The reload then
     * either drops its zone or, with no zones left, stops all pads.
     */
    fun clearPad(pad: Int): Job = scope.launch(Dispatchers.IO) {
        val old = _pads.value[pad]
        stop(pad)
        update(pad, CuePad())
        removeIfUnused(old.file)
        reload()
    }

    /** Constrói o mapeamento a partir dos pads e manda pro slot 100. */
    private suspend fun reload() = mutex.withLock {
        val current = _pads.value
        // Limpa referências a arquivos que não existem mais.
        current.forEachIndexed { i, pad ->
            if (pad.file != null && !File(dir, pad.file).isFile) update(i, pad.copy(file = null))
        }
        // Reads _pads again so the mapping is built from the cleaned list.
        val mapping = CuePad.mapping(_pads.value)
        if (mapping.zones.isEmpty()) {
            // Nada pra carregar; para todos os pads.
            stopAll()
            return@withLock
        }
        val native = mapping.nativeZones()
        val files = native.first.map { File(dir, it).absolutePath }
        val err = engine.loadSamplerSlot(CuePad.NATIVE_SLOT, mapping, dir.absolutePath, files)
        if (err != null) {
            _message.value = "Pads de audio: $err"
        } else {
            val sampleRate = engine.snapshot().stream.sampleRate
            // When the engine reports no rate, 48000 is recorded, so the polling loop still has a
            // nonzero rate to compare against.
            loadedRate = if (sampleRate > 0) sampleRate else 48_000
            // Re-applies every pad's mode and output after each successful load.
            _pads.value.forEachIndexed { i, pad ->
                // Aplica modo e saida de cada pad nas vozes/monitor.
                engine.cueCommand(2, i, pad.mode.nativeId.toFloat())
                engine.setMonitorParam(MonitorController.PARAM_CUE_OUTPUT, if (pad.output == CueOutput.Monitor) 1f else 0f, i)
            }
        }
    }

    private fun update(pad: Int, value: CuePad) {
        // Replaces one element of a copied list. A pad index outside 0 until COUNT throws here.
        // The prefs write is applied asynchronously.
        _pads.update { pads -> pads.toMutableList().also { it[pad] = value } }
        prefs.edit()
            .putString("pad${pad}_name", value.name)
            .putString("pad${pad}_file", value.file)
            .putString("pad${pad}_mode", value.mode.name)
            .putFloat("pad${pad}_level", value.levelDb)
            .putString("pad${pad}_out", value.output.name)
            .apply()
    }

    /**
     * A missing or unknown mode or output falls back to OneShot or Main. Level is clamped to
     * MIN_DB..MAX_DB.
     */
    private fun readPad(i: Int): CuePad = CuePad(
        name = prefs.getString("pad${i}_name", "").orEmpty(),
        file = prefs.getString("pad${i}_file", null),
        mode = CueMode.entries.firstOrNull { it.name == prefs.getString("pad${i}_mode", null) } ?: CueMode.OneShot,
        levelDb = prefs.getFloat("pad${i}_level", 0f).coerceIn(CuePad.MIN_DB, CuePad.MAX_DB),
        output = CueOutput.entries.firstOrNull { it.name == prefs.getString("pad${i}_out", null) } ?: CueOutput.Main,
    )

    /** Apaga o .wav de [file] se nenhum outro pad o usa. */
    private fun removeIfUnused(file: String?) {
        if (file == null) return
        // The file is deleted only when no pad references it.
        if (_pads.value.any { it.file == file }) return
        File(dir, file).delete()
    }

    private fun uniqueFile(name: String): File {
        var f = File(dir, name)
        var n = 2
        // Counts upward from 2: "Kick.wav" exists, so try "Kick (2).wav", then "Kick (3).wav", and
        // so on.
        while (f.exists()) {
            f = File(dir, "${name.substringBeforeLast('.')} ($n).wav")
            n++
        }
        return f
    }

    /**
     * Any exception from the query, or a cursor with no rows, yields null.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
}
