package com.synedex

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.synedex.audio.AudioOutputDevices
import com.synedex.audio.OxeAudioEngine
import com.synedex.catalog.PixClient
import com.synedex.catalog.TimbreStore
import com.synedex.cues.CueController
import com.synedex.diag.DatabaseGuard
import com.synedex.diag.FullBackup
import com.synedex.diag.SessionRecorder
import com.synedex.diag.SoakTest
import com.synedex.instrument.SoundFontLibrary
import com.synedex.license.Edition
import com.synedex.license.LicenseManager
import com.synedex.midi.MidiDeviceManager
import com.synedex.monitor.MonitorController
import com.synedex.recording.RecordingController
import com.synedex.sampler.SamplerLibrary
import com.synedex.setlist.SetlistController
import com.synedex.setlist.TrackController
import com.synedex.stage.StageController
import com.synedex.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop

/**
 * The composition root: one process-wide engine and its controllers, built once in
 * onCreate and shared by the whole app.
 */
class OxeApplication : Application() {

    /**
     * These lateinit properties are assigned in onCreate; reading one before that throws.
     */
    lateinit var audioEngine: OxeAudioEngine
        private set
    lateinit var outputDevices: AudioOutputDevices
        private set
    lateinit var midiDevices: MidiDeviceManager
        private set
    lateinit var soundFonts: SoundFontLibrary
        private set
    lateinit var samplers: SamplerLibrary
        private set
    lateinit var stage: StageController
        private set
    lateinit var timbres: TimbreStore
        private set
    lateinit var recorder: SessionRecorder
        private set
    lateinit var tracks: TrackController
        private set
    lateinit var setlists: SetlistController
        private set
    lateinit var monitor: MonitorController
        private set
    lateinit var cues: CueController
        private set
    lateinit var recordings: RecordingController
        private set
    lateinit var soak: SoakTest
        private set

    /** Cliente da loja Pix e a licenca do app. */
    lateinit var pix: PixClient
        private set
    lateinit var license: LicenseManager
        private set

    /** Atualizador do app, criado sob demanda. */
    val updater: AppUpdater by lazy { AppUpdater(this, BuildConfig.VERSION_CODE) }

    /**
     * Escopo com o ciclo de vida do processo. Trabalho que deve sobreviver a troca de
     * tela roda aqui via `appScope.launch`.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Momento da ultima restauracao; limita as tentativas a uma por minuto (salvo `force`). */
    @Volatile private var lastRestore = 0L
    private var autoStartDone = false

    /**
     * True until onCreate loads the saved choice.
     */
    private val _backgroundPlayback = MutableStateFlow(true)
    val backgroundPlayback: StateFlow<Boolean> = _backgroundPlayback.asStateFlow()

    /**
     * Retoma compras Pix pendentes: consulta o status de cada transacao salva (so o
     * numero da transacao e o ID do aparelho) e libera o que ja foi aprovado.
     */
    fun resumePendingPix() {
        val pending = pix.pendingProducts()
        if (pending.isEmpty()) return
        appScope.launch {
            for ((product, transactionId) in pending) {
                // A failed query becomes null and falls to the else branch, so the entry stays
                // saved for the next call.
                val status = runCatching { pix.status(transactionId, license.deviceId) }.getOrNull()
                when (status) {
                    is PixClient.Status.Approved ->
                        if (product == "app") {
                            if (license.activate(status.code) == null) pix.clear(product)
                        } else {
                            val item = timbres.catalog.value.item(product)
                            // A null result counts as success here. The entry is cleared only
                            // then, so a failed unlock is retried on the next call.
                            if (item != null && timbres.unlock(item, status.code) == null) {
                                pix.clear(product)
                                timbres.install(item)
                            }
                        }
                    is PixClient.Status.Over -> pix.clear(product)
                    else -> Unit  // ainda pendente ou falha na consulta: fica para depois
                }
            }
        }
    }

    /**
     * Restaura as compras da loja Pix neste aparelho: consulta o servidor pelo ID do
     * aparelho e libera o que ainda nao estiver liberado. Fora de `force`, no maximo uma
     * restauracao por minuto. Devolve uma mensagem amigavel do resultado (para um snackbar).
     */
    suspend fun restorePurchases(force: Boolean): String? {
        val now = System.currentTimeMillis()
        // 60_000 ms is one minute. A call 30 s after the last one returns null unless force is
        // set.
        if (!force && now - lastRestore < 60_000L) return null   // veio rapido demais: ignora em silencio
        // Stamped before the request, so a restore that throws still uses up the minute; the
        // exception reaches the caller.
        lastRestore = now
        val found = pix.restore(license.deviceId)
        val restored = mutableListOf<String>()
        for (f in found) {
            if (f.product == "app") {
                // The app purchase is applied only in the demo edition and only while not yet
                // activated. Otherwise it is not listed as restored.
                if (Edition.isDemo() && !license.activated.value && license.activate(f.code) == null) {
                    restored += f.name
                }
            } else if (f.product !in timbres.unlocked.value &&
                timbres.unlockId(f.product, f.code) == null) {
                restored += f.name
            }
        }
        // Order matters: an empty server answer is checked first. Items that were skipped or whose
        // unlock failed both leave restored empty.
        return when {
            found.isEmpty() -> "Nenhuma compra encontrada para este aparelho (ID ${license.deviceId})."
            restored.isEmpty() -> "Suas compras ja estao liberadas neste aparelho."
            else -> "Compras restauradas: ${restored.joinToString(", ")}."
        }
    }

    /** Liga/desliga a reproducao em segundo plano e lembra a escolha. */
    fun setBackgroundPlayback(on: Boolean) {
        // The flow is updated first; the service collector in onCreate reacts to it.
        _backgroundPlayback.value = on
        audioEngine.backgroundPlayback = on
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putBoolean(KEY_BACKGROUND, on) }
    }

    override fun onCreate() {
        super.onCreate()
        // Licenca e diario primeiro: o diario registra o resto da inicializacao.
        license = LicenseManager(this)
        // Created before the backup step so that its warn and error calls have somewhere to go.
        recorder = SessionRecorder(this, appScope)

        // Aplica um backup completo pendente antes de preparar o banco; o resultado
        // (aviso ou falha) vai para o diario sem derrubar o app.
        runCatching {
            // Runs before DatabaseGuard.prepare touches stage.db. Any exception is caught so
            // startup continues.
            FullBackup.of(this, "stage.db").applyPending(DatabaseGuard.backupDir(this))
        }.onSuccess { msg -> if (msg != null) recorder.warn("BACKUP", msg) }
         .onFailure { e -> recorder.error("BACKUP", "falha ao aplicar o backup completo: ${e.message}") }

        // Prepara o banco antes de criar o motor.
        DatabaseGuard.prepare(this, "stage.db", recorder)

        audioEngine = OxeAudioEngine()
        // Reproducao em segundo plano: opcao salva, ligada por padrao.
        _backgroundPlayback.value = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND, true)
        // The engine gets the saved flag before any controller is built on it.
        audioEngine.backgroundPlayback = _backgroundPlayback.value
        outputDevices = AudioOutputDevices(this)
        midiDevices = MidiDeviceManager(this, audioEngine)
        soundFonts = SoundFontLibrary(this)
        samplers = SamplerLibrary(this)
        stage = StageController(this, audioEngine, soundFonts, samplers, appScope)
        // Timbres do catalogo, liberados pelo ID do aparelho (lido a cada uso).
        timbres = TimbreStore(this, { license.deviceId }, soundFonts, samplers, stage, appScope)
        pix = PixClient(this)
        // Must run after license, timbres and pix are assigned, because their lateinit properties
        // throw if read earlier.
        resumePendingPix()
        tracks = TrackController(this, audioEngine, stage, appScope)
        // Os limites vem da edicao atual, lidos a cada uso.
        setlists = SetlistController(this, stage, tracks, { Edition.limits }, appScope)
        monitor = MonitorController(this, audioEngine, outputDevices, appScope)
        cues = CueController(this, audioEngine, appScope)
        recordings = RecordingController(this, audioEngine, stage, recorder, appScope)
        soak = SoakTest(audioEngine, stage, recorder, appScope)
        // Liga o diario ao estado vivo do motor, palco, setlists e MIDI.
        recorder.attach(audioEngine, stage, setlists, midiDevices)

        // O servico de reproducao fica ativo so enquanto o motor deve rodar e a opcao
        // de segundo plano esta ligada.
        appScope.launch {
            // Both inputs are state flows, so a value is emitted right away. Equal results can
            // repeat, so stop may be called while already stopped.
            combine(audioEngine.wantsRunning, _backgroundPlayback) { run, bg -> run && bg }
                .collect { on ->
                    // O start pode ser negado pelo sistema; registra no diario quando falha.
                    if (on) {
                        if (!PlaybackService.start(this@OxeApplication))
                            recorder.warn("APP", "servico de audio em segundo plano nao iniciou")
                    } else PlaybackService.stop(this@OxeApplication)
                }
        }

        // Avisa o motor quando a app entra ou sai do primeiro plano.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Launched so the lifecycle callback returns without waiting on the engine.
                appScope.launch { audioEngine.onAppForeground() }
            }
            override fun onStop(owner: LifecycleOwner) {
                appScope.launch { audioEngine.onAppBackground() }
            }
        })

        // Persiste a intencao de "motor ligado" sempre que ela muda, para o auto-boot.
        appScope.launch {
            // drop(1) skips the value current at subscription, which is not a change; writing it
            // could overwrite the saved choice before autoStartEngine reads it.
            audioEngine.wantsRunning.drop(1).collect { running ->
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(KEY_AUTO_START, running) }
            }
        }

        // Se o dispositivo de saida escolhido sumir da lista, volta para o padrao (0).
        appScope.launch {
            outputDevices.devices.collect { devices ->
                val selected = audioEngine.settings.value.deviceId
                // 0 is the default device and is never reset.
                if (selected != 0 &&
                    devices.none { it.id == selected }) {
                    audioEngine.selectOutputDevice(0)
                }
            }
        }
    }

    /**
     * Auto-boot do motor de audio: uma vez por processo, liga o motor se ele estava
     * ligado na ultima sessao (padrao: ligado) e ainda nao esta rodando.
     */
    fun autoStartEngine() {
        // The flag is set before anything else, so a later call does nothing even if start fails.
        if (autoStartDone) return
        autoStartDone = true
        val autoStart = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_START, true)
        // Defaults to true when nothing was saved. Skipped if the engine already wants to run.
        if (autoStart && !audioEngine.wantsRunning.value) appScope.launch { audioEngine.start() }
    }

    private companion object {
        const val PREFS = "engine"
        const val KEY_AUTO_START = "auto_start"
        const val KEY_BACKGROUND = "background_playback"
    }
}
