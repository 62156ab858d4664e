package com.synedex.update

import com.synedex.AppTestRunner
import android.content.Intent
import android.content.pm.PackageInstaller
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.catalog.StoreSteps.site
import com.synedex.waitFor
import com.synedex.update.AppUpdater.State
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val updater = app.updater
    private val server = StandInServer.start()

    private fun check(force: Boolean) = runBlocking { updater.check(force) }
    private fun update(info: AppUpdater.Info): State {
        runBlocking { updater.update(info) }
        return updater.state.value
    }

    /**
     * The system installer's answer, given to the receiver the app registered for it (the answer
     * Robolectric's installer itself sends at commit carries no status; it stays queued).
     */
    private fun installer(status: Int, extra: Intent.() -> Unit = {}): State {
        val action = "com.synedex.action.UPDATE_STATUS"
        shadowOf(app).registeredReceivers.last { it.intentFilter.matchAction(action) }.broadcastReceiver
            .onReceive(app, Intent(action).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        return updater.state.value
    }

    @Test
    fun checkFindsTheNewerVersionAndUpdateReachesTheInstallerWithProgress() {
        val info = check(force = true)!!
        assertEquals(listOf(331, "1.24.0", "$server/files/synedex-1.24.0.apk", 3080L),
            listOf(info.versionCode, info.versionName, info.url, info.bytes))
        assertEquals(State.Available(info), updater.state.value)
        assertEquals(State.Installing(info), update(info))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        assertEquals(State.Installing(info),
            installer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) })
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(State.Idle, installer(PackageInstaller.STATUS_SUCCESS))

        // A bigger file shows its progress while it comes (the site waits until the test saw it).
        val apk = ByteArray(300_000) { it.toByte() }
        val big = info.copy(url = "https://product-site.example/big.apk", bytes = apk.size.toLong(),
            sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        val seen = CountDownLatch(1)
        site({ ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.run { write(apk, 0, 280_000); flush(); seen.await(20, TimeUnit.SECONDS); write(apk, 280_000, 20_000) }
        }) {
            val job = thread { update(big) }
            waitFor("progress") { ((updater.state.value as? State.Downloading)?.done ?: 0) >= 256 * 1024 }
            assertEquals(apk.size.toLong(), (updater.state.value as State.Downloading).total)
            seen.countDown()
            job.join()
        }
        assertEquals(State.Installing(big), updater.state.value)
    }

    @Test
    fun aFailedDownloadOrInstallBecomesFailed() {
        val info = check(force = true)!!
        val corrupt = info.copy(sha256 = "0".repeat(64))
        assertEquals(State.Failed(corrupt, "Atualizacao 1.24.0: arquivo corrompido no download. Tente de novo."),
            update(corrupt))
        val missing = info.copy(url = "$server/files/nenhum.apk")
        assertEquals(State.Failed(missing, "Atualizacao 1.24.0: o servidor respondeu 404"), update(missing))
        assertEquals(State.Installing(info), update(info))
        assertEquals(State.Failed(info, "A instalacao nao foi concluida (sem espaco)"),
            installer(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaco") })
        assertEquals("o site respondeu 500",
            site(500, "") { runCatching { check(force = true) }.exceptionOrNull()?.message })
    }

    @Test
    fun snoozeHidesTheOfferForADayAndDismissOnlyHidesIt() {
        val info = check(force = false)!!
        updater.dismiss()
        assertEquals(State.Idle, updater.state.value)
        assertEquals(info, check(force = false))
        updater.snooze()
        assertEquals(State.Idle, updater.state.value)
        assertNull(check(force = false))
        assertNull(runBlocking { AppUpdater(app, 330).check(force = false) })
        assertEquals(State.Idle, updater.state.value)
        assertEquals(info, check(force = true))
        assertEquals(State.Available(info), updater.state.value)
        updater.dismiss()
        // The app's own version is no update.
        val same = """{"versionCode":330,"versionName":"1.23.0","url":"u","bytes":1,"sha256":"s"}"""
        assertNull(site(200, same) { check(force = true) })
        assertEquals(State.Idle, updater.state.value)
    }
}
