/*
 * Asks a version endpoint on the site for a newer build, downloads the APK into the cache with
 * progress, and commits it through a PackageInstaller session. It passes the expected size and
 * SHA-256 to the downloader. Progress and outcome flow through one StateFlow: check sets
 * Available, and update moves through Downloading and Installing. The broadcast receiver,
 * registered at construction, turns the installer's reply into Idle or Failed, or opens the system
 * confirmation screen. A snooze deadline kept in private preferences holds back unforced checks.
 */
package com.synedex.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import com.synedex.catalog.ServerHost
import com.synedex.catalog.TimbreDownloader
import com.synedex.license.Edition
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Auto-update: pergunta ao site pela versao mais nova, baixa o APK no cache com
 * progresso, confere tamanho e SHA-256 e entrega ao instalador do sistema.
 */
class AppUpdater(private val context: Context, private val versionCode: Int) {

    /**
     * Fields come straight from the version JSON; bytes and sha256 are handed to the downloader as
     * the expected size and hash.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val url: String,
        val bytes: Long,
        val sha256: String,
    )

    /**
     * Every state except Idle carries the Info, so whatever shows the state can always name the
     * version.
     */
    sealed interface State {
        data object Idle : State
        data class Available(val info: Info) : State
        data class Downloading(val info: Info, val done: Long, val total: Long) : State
        data class Installing(val info: Info) : State
        data class Failed(val info: Info, val message: String) : State
    }

    private val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Resposta do instalador: pede a confirmacao do usuario ou registra o resultado. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Replies that arrive while no install is under way are ignored; the Info is kept so a
            // failure can still name the version.
            val info = (_state.value as? State.Installing)?.info ?: return
            // A reply without a status extra is read as STATUS_FAILURE and so ends in Failed.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // The system needs the user's consent: the enclosed intent is started with
                // FLAG_ACTIVITY_NEW_TASK so it can launch from a receiver context, and the state
                // stays Installing until the next reply.
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                PackageInstaller.STATUS_SUCCESS -> _state.value = State.Idle
                else -> _state.value = State.Failed(info, "A instalacao nao foi concluida" +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { " ($it)" }.orEmpty())
            }
        }
    }

    init {
        // Not exported; the installer's reply reaches it through the PendingIntent built in
        // install, which is addressed to this package.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Consulta o site. Devolve a versao nova (e a mostra) ou null se ja e a mais nova;
     * sem [force], nada consulta enquanto durar o "agora nao". Falhas de rede lancam.
     */
    suspend fun check(force: Boolean): Info? {
        // The deadline defaults to 0, so before any snooze an unforced check always goes through;
        // force skips the deadline entirely.
        if (!force && System.currentTimeMillis() < prefs.getLong(KEY_SNOOZED_UNTIL, 0L)) return null
        // getInt, getString and getLong throw when a field is missing, so a malformed reply leaves
        // check by an exception just like a network failure; only notes is optional and defaults
        // to an empty string.
        val json = withContext(Dispatchers.IO) { fetch(VERSION_URL) }
        val info = Info(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            notes = json.optString("notes"),
            url = json.getString("url"),
            bytes = json.getLong("bytes"),
            sha256 = json.getString("sha256"),
        )
        // A version code equal to or below the installed one, for example 41 against 41, means
        // there is nothing to offer.
        if (info.versionCode <= versionCode) return null
        // Um download ou instalacao em curso nao e interrompido pela checagem.
        val s = _state.value
        if (s !is State.Downloading && s !is State.Installing) _state.value = State.Available(info)
        // The Info is returned even when the state was left alone, so the caller still learns that
        // a newer version exists.
        return info
    }

    /** Baixa, confere e entrega o APK ao instalador; falhas viram [State.Failed]. */
    suspend fun update(info: Info) {
        // A fixed file name, so each update overwrites the previous download.
        val apk = File(context.cacheDir, "update.apk")
        try {
            // Starts at 0 of the advertised size, so a progress total is known before the first
            // byte arrives.
            _state.value = State.Downloading(info, 0, info.bytes)
            withContext(Dispatchers.IO) {
                // The progress callback runs on the IO dispatcher; writing a MutableStateFlow
                // value from another thread is allowed.
                TimbreDownloader.download(info.url, apk, info.bytes, info.sha256, "Atualizacao ${info.versionName}") { done ->
                    _state.value = State.Downloading(info, done, info.bytes)
                }
                // Set before the session is committed, because the receiver acts only while the
                // state is Installing.
                _state.value = State.Installing(info)
                install(apk)
            }
        } catch (e: CancellationException) {
            // Cancelado (o dialogo saiu da tela): volta a oferecer a versao.
            _state.value = State.Available(info)
            // Rethrown so the coroutine's cancellation still propagates to its caller.
            throw e
        } catch (e: Exception) {
            // Every other error from the download or the install ends here; its message is shown
            // as is, with a generic text when it is null.
            _state.value = State.Failed(info, e.message ?: "Falha na atualizacao")
        }
    }

    /** "Agora nao": esconde e so volta a checar sozinho depois de um dia. */
    fun snooze() {
        // Stores an absolute wall-clock deadline of now plus one day, which check compares
        // against.
        prefs.edit { putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + SNOOZE_MS) }
        _state.value = State.Idle
    }

    /**
     * Hides the offer without a snooze, so the next unforced check can show it again.
     */
    fun dismiss() {
        _state.value = State.Idle
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission() {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Sessao do PackageInstaller: o sistema pede a confirmacao pelo [receiver]. */
    private fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // PendingIntent.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
            // FLAG_MUTABLE lets the installer fill in the status extras; setPackage addresses the
            // broadcast to this app.
            val status = PendingIntent.getBroadcast(
                context, id, Intent(ACTION_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Returns once the commit is handed over; the outcome arrives later through the
            // receiver.
            session.commit(status.intentSender)
        }
    }

    private fun fetch(url: String): JSONObject {
        val connection = URL(ServerHost.url(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            // Any status other than 200 becomes an IOException carrying the code, for example "o
            // site respondeu 503".
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("o site respondeu ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (e: UnknownHostException) {
            // A failed host lookup becomes a readable IOException; other IO errors pass through
            // unchanged.
            throw IOException("Sem internet: conecte e tente de novo")
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val VERSION_URL = Edition.SITE + "/api/versao"
        const val ACTION_STATUS = "com.synedex.action.UPDATE_STATUS"
        const val KEY_SNOOZED_UNTIL = "snoozed_until"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the Long factor keeps the product in Long.
         */
        const val SNOOZE_MS = 24 * 60 * 60 * 1000L
    }
}
