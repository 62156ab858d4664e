/*
 * Backs the diagnostics screen with StateFlows the UI collects: device readiness checks, recorded
 * session logs with summaries, database backups, full-backup progress, and the app's
 * background-playback and soak-test progress. refresh rebuilds the checks on the calling thread
 * and reloads sessions and backups on the IO dispatcher. A full import has two steps: stageImport
 * reads the chosen file into a pending manifest, then the user either discards it with
 * cancelImport or applies it with confirmImport. restore and confirmImport both relaunch
 * MainActivity in a cleared task and end the process, so nothing after them runs.
 */
package com.synedex.ui.diagnostics

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.MainActivity
import com.synedex.OxeApplication
import com.synedex.diag.DatabaseGuard
import com.synedex.diag.FullBackup
import com.synedex.diag.LogLine
import com.synedex.diag.SessionRecorder
import com.synedex.diag.SessionSummary
import com.synedex.diag.SoakTest
import com.synedex.stage.StageDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bytes per mebibyte; integer division by it truncates, so 1,572,864 bytes shows as 1 MB.
 */
private const val MB = 1024L * 1024L

class ShowDiagnosticsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException if the Application is not OxeApplication; the recorder, soak test,
     * stage and playback flag all live on it and outlive this view model.
     */
    private val app = application as OxeApplication
    private val recorder = app.recorder

    val backgroundPlayback: StateFlow<Boolean> = app.backgroundPlayback
    val soak: StateFlow<SoakTest.Progress> = app.soak.progress

    /**
     * Replaced as a whole list by each refreshChecks call, never edited item by item.
     */
    private val _checks = MutableStateFlow<List<CheckItem>>(emptyList())
    val checks: StateFlow<List<CheckItem>> = _checks.asStateFlow()

    private val _sessions = MutableStateFlow<List<SessionEntry>>(emptyList())
    val sessions: StateFlow<List<SessionEntry>> = _sessions.asStateFlow()

    private val _backups = MutableStateFlow<List<File>>(emptyList())
    val backups: StateFlow<List<File>> = _backups.asStateFlow()

    /**
     * stageImport, cancelImport, confirmImport and exportAll all work through this one instance.
     */
    private val fullBackup = FullBackup.of(app, StageDatabase.DB_NAME)
    /**
     * FullBackupState() with no arguments is the idle state that cancelImport and clearFullMessage
     * return to.
     */
    private val _full = MutableStateFlow(FullBackupState())
    val full: StateFlow<FullBackupState> = _full.asStateFlow()

    /**
     * Re-runs the checks so the first item reads the new value back from app.backgroundPlayback.
     */
    fun setBackgroundPlayback(on: Boolean) {
        app.setBackgroundPlayback(on)
        refreshChecks()
    }

    /**
     * Sessions and backups load on IO because recorder.read parses every session file in full to
     * build its summary.
     */
    fun refresh() {
        refreshChecks()
        viewModelScope.launch(Dispatchers.IO) {
            // The current flag compares each file with the one the recorder is writing now.
            _sessions.value = recorder.sessions().map { file ->
                SessionEntry(file, SessionSummary.of(recorder.read(file)), file == recorder.currentFile)
            }
            _backups.value = DatabaseGuard.backups(app)
        }
    }

    /**
     * Problems-only keeps every line whose level is not 'I', so any other level character counts
     * as a problem.
     */
    suspend fun lines(file: File, problemsOnly: Boolean): List<LogLine> = withContext(Dispatchers.IO) {
        val all = recorder.read(file)
        if (problemsOnly) all.filter { it.level != 'I' } else all
    }

    /**
     * Mode "wt" truncates an existing target; any exception is caught and dropped, and a null
     * stream writes nothing.
     */
    fun export(file: File, uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            app.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                recorder.read(file).forEach { out.write("${it.display()}\n".toByteArray()) }
            }
        }
    }

    fun startSoak(minutes: Long, muted: Boolean) {
        // Minutes become milliseconds, e.g. 30 gives 1,800,000.
        app.soak.start(minutes * 60_000L, muted)
    }

    fun stopSoak() {
        app.soak.stop()
    }

    /**
     * Logs first so the request is recorded before the process ends; exit(0) then stops this
     * process, so the relaunched activity comes up in a new one that opens the database from
     * scratch.
     */
    fun restore(backup: File) {
        recorder.warn("DB", "restauracao pedida: ${backup.name} (o app reinicia)")
        DatabaseGuard.scheduleRestore(app, backup)
        // Restarts the app so the restored database is opened fresh.
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        app.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * Each (done, total) report from fullBackup is published together with the step label;
     * MutableStateFlow accepts these writes from the IO thread.
     */
    private fun progress(s: String) =
        FullBackup.Progress { done, total -> _full.value = FullBackupState(s, done, total) }

    /**
     * Shows the busy state, streams the archive to the chosen uri while the stage database writes
     * its snapshot into the given destination, then logs and reports file and size counts; any
     * failure becomes a message state instead.
     */
    fun exportAll(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        _full.value = FullBackupState("Exportando")
        val result = runCatching {
            // A null stream from the resolver is turned into an exception so it takes the same
            // failure path as any other error.
            val manifest = app.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                fullBackup.export(
                    out,
                    appVersion(),
                    app.packageName,
                    StageDatabase.VERSION,
                    { dst -> app.stage.database.snapshotTo(dst) },
                    progress("Exportando"),
                )
            } ?: error("nao foi possivel criar o arquivo")
            recorder.info(
                "BACKUP",
                "backup completo exportado: ${manifest.files} arquivo(s), ${manifest.bytes / MB} MB",
            )
            FullBackupState(
                message = "Backup salvo: ${manifest.files} instrumento(s)/arquivo(s), " +
                    "${manifest.bytes / MB} MB.",
            )
        }
        // Success and failure both end in a state carrying only a message, which replaces the busy
        // state.
        _full.value = result.getOrElse { e ->
            recorder.error("BACKUP", "exportacao falhou: ${e.message}")
            FullBackupState(message = "Falha ao exportar: ${e.message}")
        }
    }

    /**
     * The declared size is read first and passed to stage; it is 0 when the provider returns no
     * row or a null size.
     */
    fun stageImport(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        _full.value = FullBackupState("Lendo backup")
        val result = runCatching {
            val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L } ?: 0L
            val manifest = app.contentResolver.openInputStream(uri)?.use { input ->
                fullBackup.stage(input, StageDatabase.VERSION, size, progress("Lendo backup"))
            } ?: error("nao foi possivel abrir o arquivo")
            // Leaves a pending manifest and no message, so the UI waits for confirmImport or
            // cancelImport.
            FullBackupState(pending = manifest)
        }
        _full.value = result.getOrElse { e -> FullBackupState(message = "Backup nao importado: ${e.message}") }
    }

    /**
     * The state returns to idle only after discard has returned.
     */
    fun cancelImport() = viewModelScope.launch(Dispatchers.IO) {
        fullBackup.discard()
        _full.value = FullBackupState()
    }

    /**
     * Same relaunch sequence as restore; commit runs on the calling thread, not on IO.
     */
    fun confirmImport() {
        recorder.warn("BACKUP", "importacao confirmada: o app reinicia")
        fullBackup.commit()
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        app.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * Clears only a finished message; while work is running or an import awaits confirmation, the
     * call does nothing.
     */
    fun clearFullMessage() {
        if (_full.value.busy == null && _full.value.pending == null) _full.value = FullBackupState()
    }

    /**
     * Any exception or a null versionName yields "?".
     */
    private fun appVersion(): String = runCatching {
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull() ?: "?"

    private fun refreshChecks() {
        val out = mutableListOf<CheckItem>()

        val bg = app.backgroundPlayback.value
        out += CheckItem(
            "Som com a tela apagada",
            bg,
            if (bg) "O instrumento continua tocando se a tela apagar ou outro app abrir."
            else "DESLIGADO: o som para se a tela apagar.",
        )

        // The runtime notification permission exists only from API 33, so this item is left out on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            out += CheckItem(
                "Notificacao do instrumento",
                granted,
                if (granted) "Mostra que o audio esta ativo, com botao PARAR."
                else "Bloqueada: o som funciona, mas sem o aviso / botao PARAR.",
                action = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName),
            )
        }

        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // Any filter other than ALL counts as on, including priority-only and alarms-only.
        val dnd = notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        out += CheckItem(
            "Nao perturbe",
            dnd,
            if (dnd) "Ativo: notificacoes e ligacoes nao tocam no meio da musica."
            else "Desligado: um alerta pode soar durante a musica.",
            action = Intent("android.settings.ZEN_MODE_SETTINGS"),
        )

        val pm = app.getSystemService(PowerManager::class.java)!!
        val batterySaver = pm.isPowerSaveMode
        // Inverted: this item passes only when battery saver is off.
        out += CheckItem(
            "Economia de bateria",
            !batterySaver,
            if (batterySaver) "LIGADA: o Android reduz a CPU e o audio pode falhar."
            else "Desligada.",
            action = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS),
        )

        val whitelisted = pm.isIgnoringBatteryOptimizations(app.packageName)
        out += CheckItem(
            "Otimizacao de bateria do app",
            whitelisted,
            if (whitelisted) "O app esta fora da otimizacao: o Android nao o suspende."
            else "Recomendado: marcar o app como \"nao otimizar\".",
            action = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )

        // Read from global settings, with 0 (off) when the value is absent.
        val airplane = Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        out += CheckItem(
            "Modo aviao (offline)",
            airplane,
            if (airplane) "Ativo: sem ligacoes nem atualizacoes durante o show. O app funciona 100% offline."
            else "Opcional: o app nao usa internet; o modo aviao evita ligacoes e atualizacoes automaticas no show.",
            action = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS),
        )

        // Sticky broadcast: reading it needs no receiver.
        val battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (battery != null) {
            // Scale is held at 1 or more to avoid dividing by zero; e.g. level 45 of scale 200
            // gives 22, and a missing level with scale 100 gives -1.
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery counts as charging, so the item passes regardless of level.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            out += CheckItem(
                "Bateria",
                charging || level >= 50,
                buildString {
                    append("$level%")
                    if (charging) append(" carregando")
                    // The extra is in tenths of a degree, e.g. 312 shows as 31 C; a missing value
                    // gives 0 and is left out.
                    val temp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
                    if (temp > 0) append(" - ${"%.0f".format(temp)} C")
                    if (!charging && level < 50) append(": carregue antes do show")
                },
            )
        }

        // Usable bytes of the internal files directory, truncated to whole MB and compared with
        // the recorder's low-storage threshold.
        val freeMb = app.filesDir.usableSpace / MB
        out += CheckItem(
            "Espaco livre",
            freeMb >= SessionRecorder.LOW_STORAGE_MB,
            "${freeMb} MB" + if (freeMb < SessionRecorder.LOW_STORAGE_MB) ": pouco espaco (imports e logs podem falhar)" else "",
            action = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
        )

        // No update setting is read; this item passes only when airplane mode is on.
        out += CheckItem(
            "Atualizacoes automaticas",
            airplane,
            "O Android nao deixa um app bloquear a Play Store. Desative \"atualizar apps " +
                "automaticamente\" na Play Store ou use o modo aviao no show.",
        )

        _checks.value = out
    }
}
