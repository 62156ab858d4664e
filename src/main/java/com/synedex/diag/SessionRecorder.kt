/*
 * Keeps a diagnostic log for each run in a timestamped file under the app's files directory.
 * Building one prunes old sessions, installs a crash handler and logs startup details, earlier
 * process exits and free storage. Every line goes through write, which serialises callers on one
 * lock and flushes each line at once; callers include the level methods, the coroutines started by
 * attach and the crash handler. attach starts a loop that samples the engine every two seconds and
 * writes a stats line about every thirty, plus collectors that log MIDI, song and bank changes.
 * sessions and read let a viewer list and parse the recorded files.
 */
package com.synedex.diag

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.synedex.audio.EngineState
import com.synedex.audio.EventLevel
import com.synedex.audio.OxeAudioEngine
import com.synedex.midi.MidiConnectionState
import com.synedex.midi.MidiDeviceManager
import com.synedex.setlist.SetlistController
import com.synedex.stage.StageController
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Records the session to a log file, one line per record.
 *
 * Two kinds of entry:
 *
 *  - events: one line each, the moment they happen. xrun, stream restart,
 *    state change, engine events, song and bank changes, MIDI connect and
 *    disconnect.
 *  - periodic stats: every 30 seconds. CPU, voices, memory, temperature,
 *    battery, thermal status and latency.
 *
 * A crash handler is installed so an uncaught exception leaves its stack trace
 * behind.
 */
class SessionRecorder(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Created at construction so the first write and sessions() can rely on the directory
     * existing.
     */
    private val dir = File(context.filesDir, "logs").apply { mkdirs() }
    /**
     * The zero-padded, second-resolution timestamp makes name order match time order, which
     * sessions() relies on. Two recorders built in the same second share one file, because write
     * opens it in append mode.
     */
    val currentFile = File(dir, "session-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.log")

    /**
     * Guards writer and written, which write, read and the crash handler's thread may all reach at
     * once.
     */
    private val lock = Any()
    private var writer: BufferedWriter? = null
    /**
     * Characters written this run, plus one per line break, compared with MAX_BYTES in write.
     */
    private var written = 0L

    /**
     * rotate runs before the first line is written, so the new session file does not exist yet and
     * is never one of the files it deletes.
     */
    init {
        rotate()
        installCrashHandler()
        info("APP", "inicio: ${appVersion()} - ${Build.MANUFACTURER} ${Build.MODEL} - Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) - ${Build.SUPPORTED_ABIS.firstOrNull()}")
        logPreviousExits()
        logStorage()
    }

    // ------------------------------------------------------------------ //
    // Public API
    // ------------------------------------------------------------------ //

    fun info(tag: String, message: String) = write('I', tag, message)
    /**
     * Warnings and errors are still written after the size cap, unlike info.
     */
    fun warn(tag: String, message: String) = write('W', tag, message)
    fun error(tag: String, message: String) = write('E', tag, message)

    /**
     * Start watching the engine, the stage, the setlists and the MIDI devices.
     * It only reads their published values.
     */
    fun attach(
        engine: OxeAudioEngine,
        stage: StageController,
        setlists: SetlistController,
        midi: MidiDeviceManager,
    ) {
        // Runs until scope is cancelled; Dispatchers.Default keeps the loop's sleeps and probes
        // off the collectors' dispatcher.
        scope.launch(Dispatchers.Default) { pollEngine(engine, stage) }

        scope.launch {
            var known = emptySet<String>()
            // Diffs connected names against the previous emission; with known = {A, B} and now =
            // {B, C}, C is logged as connected and A as disconnected. Devices are identified by
            // name only.
            midi.devices.collect { devices ->
                val now = devices.filter { it.state == MidiConnectionState.CONNECTED }.map { it.name }.toSet()
                (now - known).forEach { info("MIDI", "conectado: $it") }
                (known - now).forEach { warn("MIDI_OFF", "desconectado: $it") }
                known = now
            }
        }

        scope.launch {
            // The song is looked up in whatever setlist is current when the index arrives; a null
            // setlist or an index out of range logs nothing.
            setlists.songIndex.collect { index ->
                val song = setlists.current.value?.songs?.getOrNull(index)
                // Index is shown one-based, so index 0 is logged as 1.
                if (song != null) info("SONG", "${index + 1}: ${song.name}")
            }
        }

        scope.launch {
            // Reducing the bank to its id and name means other bank updates are not logged as
            // reopenings. A null bank is not logged, but it still resets the comparison, so
            // reopening the same bank logs it again.
            stage.bank.map { it?.let { bank -> bank.id to bank.name } }.distinctUntilChanged().collect { pair ->
                if (pair != null) info("BANK", "aberto: ${pair.second}")
            }
        }
    }

    /** Recorded sessions, newest first. */
    fun sessions(): List<File> =
        dir.listFiles { file -> file.name.endsWith(".log") }
            ?.sortedByDescending { it.name }
            .orEmpty()

    /**
     * Everything recorded in one session, in the order it was written.
     * Malformed lines are skipped.
     */
    fun read(file: File): List<LogLine> = runCatching {
        // Flushes any pending output of the live session before its file is read. Any failure,
        // here or while reading, returns an empty list.
        synchronized(lock) { writer?.flush() }
        file.readLines().mapNotNull { LogLine.parse(it) }
    }.getOrDefault(emptyList())

    // ------------------------------------------------------------------ //
    // Polling
    // ------------------------------------------------------------------ //

    private suspend fun pollEngine(engine: OxeAudioEngine, stage: StageController) {
        // A value of -1 means no baseline yet: the first snapshot sets it, so counts from before
        // attach are not reported as new.
        var lastXruns = -1L
        var lastState: EngineState? = null
        var lastRestarts = -1
        var lastEventSeq = 0L
        var lowBattery = false
        var hot = false

        var cpuPeak = 0.0
        var cpuSum = 0.0
        var cpuSamples = 0
        var voicesPeak = 0
        var nextStatAt = System.currentTimeMillis() + STAT_MS

        while (true) {
            delay(POLL_MS)
            val health = engine.snapshot()

            // A first state of STOPPED is not logged, because lastState is still null; a first
            // state of RUNNING is. RECOVERING is the only state logged as a warning.
            if (health.state != lastState) {
                if (lastState != null || health.state != EngineState.STOPPED) {
                    val level = if (health.state == EngineState.RECOVERING) 'W' else 'I'
                    write(level, "STATE", "motor: ${health.state}")
                }
                lastState = health.state
            }

            // With lastXruns = 3 and a snapshot of 5, this logs n=2 total=5.
            if (lastXruns >= 0 && health.sessionXruns > lastXruns) {
                warn("XRUN", "n=${health.sessionXruns - lastXruns} total=${health.sessionXruns} buffer=${health.stream.bufferSizeFrames}")
            }
            lastXruns = health.sessionXruns

            if (lastRestarts >= 0 && health.restartCount > lastRestarts) {
                warn("RESTART", "stream reaberto (total ${health.restartCount})")
            }
            lastRestarts = health.restartCount

            // Forward the engine's own events newer than the last one seen.
            for (event in engine.events(lastEventSeq)) {
                // maxOf keeps the cursor at the highest sequence seen, even if events arrive out
                // of order.
                lastEventSeq = maxOf(lastEventSeq, event.sequence)
                val level = when (event.level) {
                    EventLevel.ERROR -> 'E'
                    EventLevel.WARNING -> 'W'
                    EventLevel.INFO -> 'I'
                }
                write(level, "ENGINE", event.message)
            }

            // CPU is sampled only while RUNNING, so stopped or recovering periods do not pull the
            // average down.
            if (health.state == EngineState.RUNNING) {
                cpuPeak = maxOf(cpuPeak, health.cpuLoadPeak)
                cpuSum += health.cpuLoadAverage
                cpuSamples++
            }
            voicesPeak = maxOf(voicesPeak, stage.snapshot.value.totalVoices)

            // Every STAT_MS, one line with the averages and peaks since the
            // previous one, plus the state of the device.
            val now = System.currentTimeMillis()
            // The next deadline counts from the actual write time, so lines come about every 15
            // polls and drift by up to one poll.
            if (now >= nextStatAt) {
                nextStatAt = now + STAT_MS
                val (percent, temperature, charging) = battery()
                // The !! throws if the PowerManager service is missing, which ends the polling
                // coroutine.
                val thermal = context.getSystemService(PowerManager::class.java)!!.currentThermalStatus

                // cpu is the average of RUNNING samples: loads 0.2 and 0.4 give 0.6 / 2 * 100 =
                // 30. It is 0 if no sample ran in the window.
                info(
                    "STAT",
                    "state=${health.state} " +
                        "cpu=${if (cpuSamples > 0) (cpuSum / cpuSamples * 100).toInt() else 0} " +
                        "cpuPeak=${(cpuPeak * 100).toInt()} " +
                        "xruns=${health.sessionXruns} " +
                        "voices=$voicesPeak " +
                        "rssMb=${rssMb()} " +
                        "instrMb=${stage.residentBytes() / MB} " +
                        "temp=${temperature?.let { "%.1f".format(Locale.US, it) } ?: "-"} " +
                        "bat=$percent " +
                        "thermal=$thermal " +
                        "latencyMs=${health.latencyMs?.toInt() ?: -1}",
                )

                // Peaks and sums restart so each stats line covers only its own window.
                cpuPeak = 0.0
                cpuSum = 0.0
                cpuSamples = 0
                voicesPeak = 0

                // Alarms only on the way down, so a phone left at 15% or less
                // does not fill the file with the same line.
                val low = percent in 0..15 && !charging
                if (low && !lowBattery) warn("BATTERY", "bateria baixa: $percent%")
                lowBattery = low

                // Same edge logic as the battery: one warning per entry into SEVERE or above.
                val hotNow = thermal >= PowerManager.THERMAL_STATUS_SEVERE
                if (hotNow && !hot) warn("HEAT", "aparelho muito quente (status termico $thermal): o Android pode reduzir a CPU")
                hot = hotNow
            }
        }
    }

    // ------------------------------------------------------------------ //
    // Writing and rotating
    // ------------------------------------------------------------------ //

    private fun write(level: Char, tag: String, message: String) {
        // Formatting and the 2,000-character cut happen outside the lock, which keeps the locked
        // section short.
        val line = LogLine(System.currentTimeMillis(), level, tag, message.take(2_000)).format()
        synchronized(lock) {
            // Past the size cap only warnings and errors are still written.
            if (written > MAX_BYTES && level == 'I') return
            // I/O failures are swallowed. If opening fails, writer stays null and the next call
            // tries again, and written grows only after a line is fully written.
            runCatching {
                val out = writer ?: BufferedWriter(
                    OutputStreamWriter(FileOutputStream(currentFile, true), Charsets.UTF_8),
                ).also { writer = it }
                out.write(line)
                out.newLine()
                // Flushing every line means a crash loses nothing that was already passed to
                // write.
                out.flush()
                written += line.length + 1
            }
        }
    }

    private fun rotate() {
        // Keeps the KEEP_SESSIONS - 1 newest files, so with the one this run creates there are at
        // most 30. Delete results are ignored.
        sessions().drop(KEEP_SESSIONS - 1).forEach { it.delete() }
    }

    // ------------------------------------------------------------------ //
    // Crashes and previous exits
    // ------------------------------------------------------------------ //

    private fun installCrashHandler() {
        // The earlier handler is captured so the new one can chain to it rather than replace it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // runCatching: a failure while logging must not keep the previous
            // handler from running.
            runCatching {
                // The trace is cut to 1,800 characters so that, with the thread name, it usually
                // stays within write's 2,000-character limit. As an error it is written even past
                // the size cap.
                error("CRASH", "${thread.name}: ${throwable.stackTraceToString().take(1_800)}")
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Logs why earlier processes ended, as recorded by Android, for the exits
     * newer than the last one already logged.
     */
    private fun logPreviousExits() {
        // getHistoricalProcessExitReasons needs API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val prefs = context.getSharedPreferences("diag", Context.MODE_PRIVATE)
        // Timestamp of the newest exit already reported; 0 on first run, so every returned exit is
        // logged then.
        val since = prefs.getLong("last_exit", 0L)
        val activityManager = context.getSystemService(ActivityManager::class.java)!!
        val reasons = runCatching {
            // Asks for at most 5 of the newest records; any failure is treated as none.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
        }.getOrDefault(emptyList())

        reasons
            .filter { it.timestamp > since }
            .sortedBy { it.timestamp }
            .forEach { exit ->
                val (level, label) = exitLabel(exit.reason)
                val exitTime = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date(exit.timestamp))
                write(level, "EXIT", "sessao anterior terminou em $exitTime: $label${exit.description?.let { " ($it)" } ?: ""}")
            }
        // With since = 100 and exits at 90, 120 and 150, only 120 and 150 are logged and 150 is
        // stored. maxOf keeps the stored value from going backwards.
        reasons.maxOfOrNull { it.timestamp }?.let { prefs.edit().putLong("last_exit", maxOf(it, since)).apply() }
    }

    private fun exitLabel(reason: Int): Pair<Char, String> = when (reason) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> 'W' to "fechado pelo Android por falta de memoria"
        ApplicationExitInfo.REASON_CRASH -> 'E' to "o app travou (erro Java/Kotlin)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> 'E' to "o app travou (erro nativo)"
        ApplicationExitInfo.REASON_ANR -> 'E' to "o app parou de responder (ANR)"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> 'W' to "fechado por uso excessivo de recursos"
        ApplicationExitInfo.REASON_USER_REQUESTED -> 'I' to "fechado pelo usuario"
        ApplicationExitInfo.REASON_USER_STOPPED -> 'I' to "parado pelo usuario"
        ApplicationExitInfo.REASON_FREEZER -> 'W' to "congelado pelo sistema"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> 'I' to "app atualizado"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> 'W' to "dependencia do sistema terminou"
        ApplicationExitInfo.REASON_EXIT_SELF -> 'I' to "saida normal"
        ApplicationExitInfo.REASON_SIGNALED -> 'W' to "processo encerrado pelo sistema"
        else -> 'I' to "motivo $reason"
    }

    // ------------------------------------------------------------------ //
    // Environment probes
    // ------------------------------------------------------------------ //

    private fun logStorage() {
        // Integer division drops the remainder; usable space below LOW_STORAGE_MB is logged as a
        // warning.
        val freeMb = context.filesDir.usableSpace / MB
        if (freeMb < LOW_STORAGE_MB) warn("STORAGE", "pouco espaco livre: $freeMb MB")
        else info("STORAGE", "livre: $freeMb MB")
    }

    private fun battery(): Triple<Int, Float?, Boolean> {
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // with no broadcast, the result is unknown level, no temperature and not charging.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return Triple(-1, null, false)
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Level 45 on scale 50 gives 90. A missing level or a zero scale gives -1.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2; zero or
        // less is treated as unknown.
        val celsius = if (temp == Int.MIN_VALUE || temp <= 0) null else temp / 10f
        // FULL counts as charging, so a full, plugged-in phone never triggers the low-battery
        // warning.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return Triple(percent, celsius, charging)
    }

    private fun rssMb(): Long = runCatching {
        // /proc/self/statm: virtual, resident, shared - in pages.
        val resident = File("/proc/self/statm").readText().trim().split(' ')[1].toLong()
        // Resident pages times 4096 bytes, whole megabytes; -1 if the file can't be read or
        // parsed.
        resident * 4096 / MB
    }.getOrDefault(-1)

    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"

    companion object {
        /**
         * Sampling interval of pollEngine, which also sets how precisely STAT_MS is met.
         */
        private const val POLL_MS = 2_000L

        /** The stats line cadence. */
        const val STAT_MS = 30_000L

        /** Sessions kept on disk; older ones are erased at startup. */
        const val KEEP_SESSIONS = 30
        /**
         * Bytes per megabyte, used for RSS, instrument memory, free storage and the file cap.
         */
        private const val MB = 1024L * 1024L
        /** Hard cap on a single file. Info lines stop being written past it. */
        private const val MAX_BYTES = 4L * MB

        /**
         * Compared with the free space in megabytes that logStorage computes at startup.
         */
        const val LOW_STORAGE_MB = 500L
    }
}
