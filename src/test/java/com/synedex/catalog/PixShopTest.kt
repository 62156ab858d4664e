/*
 * Checks app.pix charges, the resuming of pending charges and the restoring of purchases against
 * the server that StandInServer.start gives. StoreSteps.site takes its place where a charge must
 * read as approved or expired, or where a restore must find codes. In every case nothing is
 * unlocked, activated or installed, because none of the codes these answers carry verifies.
 */
package com.synedex.catalog

import com.synedex.AppTestRunner
import android.content.Context
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.catalog.StoreSteps.settle
import com.synedex.catalog.StoreSteps.site
import com.synedex.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(AppTestRunner::class)
class PixShopTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val device = app.license.deviceId

    /**
     * JUnit builds a new instance for each test, so this runs before every test.
     */
    init { StandInServer.start() }

    private fun checkout(product: String) = runBlocking { app.pix.create(product, device, " cliente@example.com ") }

    /** Nothing was unlocked, activated or installed. */
    private fun nothingUnlocked() {
        assertTrue(app.timbres.unlocked.value.isEmpty())
        assertFalse(app.license.activated.value)
        assertFalse(app.samplers.exists("CordasPremium"))
    }

    @Test
    fun aCheckoutMakesAPendingChargeThatStaysPendingWhenResumed() {
        val charge = checkout("cordas-premium")
        assertTrue(charge.qr.startsWith("000201") && charge.paymentId.isNotBlank())
        assertEquals("R$ 19,90", charge.amountLabel)
        // A created charge is remembered as pending, keyed by product.
        assertEquals(mapOf("cordas-premium" to charge.paymentId), app.pix.pendingProducts())
        assertEquals(PixClient.Status.Waiting, runBlocking { app.pix.status(charge.paymentId, device) })

        // settle waits for the coroutines that resumePendingPix launched; a waiting charge stays
        // pending.
        settle(app) { app.resumePendingPix() }
        assertEquals(charge.paymentId, app.pix.pending("cordas-premium"))
        nothingUnlocked()
        assertEquals("produto desconhecido: nada", runCatching { checkout("nada") }.exceptionOrNull()?.message)
        // The failed checkout leaves the pending map as it was.
        assertEquals(setOf("cordas-premium"), app.pix.pendingProducts().keys)
    }

    @Test
    fun anApprovedChargeStaysUntilItsCodeVerifiesAndAnEndedOneIsClearedAtStart() {
        val charges = listOf("app", "cordas-premium").associateWith { checkout(it).paymentId }
        site(200, """{"status":"approved","code":"ABCD-EFGH-1234"}""") {
            settle(app) { app.resumePendingPix() }
        }
        // An approved status whose code doesn't verify keeps both charges pending.
        assertEquals(charges, app.pix.pendingProducts())
        nothingUnlocked()

        site(200, """{"status":"expired"}""") {
            val next = OxeApplication()
            // attachBaseContext is protected, hence the reflection. Sharing the first app's base
            // context lets the new app read the same pending charges when onCreate runs its start
            // work.
            ReflectionHelpers.callInstanceMethod<Any>(next, "attachBaseContext",
                ClassParameter.from(Context::class.java, app.baseContext))
            next.onCreate()
            waitFor("the ended charges to clear") { next.pix.pendingProducts().isEmpty() }
        }
    }

    @Test
    fun restoreFindsNothingAndRefusedCodesUnlockNothing() {
        assertEquals("Nenhuma compra encontrada para este aparelho (ID $device).",
            runBlocking { app.restorePurchases(force = false) })
        // After the first unforced restore, another unforced one returns null.
        assertNull(runBlocking { app.restorePurchases(force = false) })
        val found = """{"items":[{"product":"app","code":"ABCD"},{"product":"cordas-premium","code":"EFGH"}]}"""
        val message = site(200, found) { runBlocking { app.restorePurchases(force = true) } }
        // The forced restore finds two codes, but neither verifies, so the message isn't the
        // success one.
        assertFalse(message!!.startsWith("Compras restauradas"))
        nothingUnlocked()
    }
}
