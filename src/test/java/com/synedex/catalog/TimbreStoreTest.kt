/*
 * Tests the timbre store behind app.timbres: catalogue refresh, downloads checked against size and
 * sha256, installs that count only when the library holds the item under its key, kits that build
 * a bank, and paid items. Downloads come from StandInServer or from StoreSteps.site answers. run
 * wraps each install in settle and reads store.status once the launched work ends, so that status
 * is the job's outcome.
 */
package com.synedex.catalog

import com.synedex.AppTestRunner
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.catalog.StoreSteps.reply
import com.synedex.catalog.StoreSteps.settle
import com.synedex.catalog.StoreSteps.site
import com.synedex.waitFor
import com.synedex.catalog.TimbreStore.Status.Done
import com.synedex.catalog.TimbreStore.Status.Failed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(AppTestRunner::class)
class TimbreStoreTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val store = app.timbres
    /**
     * The server's base address, expected as the prefix of the fetched catalogue's base.
     */
    private val server = StandInServer.start()

    private fun refresh() = settle(app) { store.refresh(force = true) }
    private fun item(id: String) = store.catalog.value.item(id)!!

    /** Runs one download job to its end and gives the status it ended with. */
    private fun run(job: () -> Unit): TimbreStore.Status {
        settle(app, job)
        return store.status.value
    }

    @Test
    fun aFetchedCatalogueReplacesTheShippedOneOnlyWithItemsAndNoLowerVersion() {
        val shipped = store.catalog.value
        assertEquals("https://store.example/files", shipped.base)
        assertEquals(listOf("piano-suave", "piano-amostras", "cordas-premium"), shipped.items.map { it.id })
        val one = """{"id":"x","name":"X","file":"x.sf2","bytes":1,"sha256":"","key":"x.sf2"}"""
        // Three answers that must each leave the shipped catalogue in place: a lower version 0, a
        // version with no items, and an error status even with valid content.
        for ((code, text) in listOf(
            200 to """{"version":0,"base":"b","items":[$one]}""",
            200 to """{"version":2,"base":"b","items":[]}""",
            500 to """{"version":2,"base":"b","items":[$one]}""",
        )) {
            site(code, text) { refresh() }
            // The answer text doubles as the assertion message, to tell which case failed.
            assertEquals(text, shipped, store.catalog.value)
        }
        refresh()
        // The server's catalogue is accepted, and only base differs from the shipped one.
        assertEquals(shipped.copy(base = "$server/files"), store.catalog.value)
    }

    @Test
    fun freeItemsInstallOnlyWhenTheFileMatchesAndTheKeyNamesWhatTheLibraryHolds() {
        refresh()
        val sf2 = item("piano-suave")
        val zip = item("piano-amostras")
        // Claiming one byte more than the file has means the download ends short, and one byte
        // less means more arrives than expected. A sha256 the file doesn't have means the file is
        // corrupt.
        for ((bad, why) in listOf(sf2.copy(bytes = sf2.bytes + 1) to "download incompleto",
            sf2.copy(bytes = sf2.bytes - 1) to "arquivo maior que o esperado",
            sf2.copy(sha256 = "0".repeat(64)) to "arquivo corrompido")) {
            val status = run { store.install(bad) }
            assertTrue("$why: $status", status is Failed && why in status.message)
        }
        // None of the refused downloads left the file in the library.
        assertFalse(app.soundFonts.exists("PianoSuave.sf2"))

        // Downloaded and imported, but under other names than their keys: not installed.
        for (other in listOf(sf2.copy(key = "Outro.sf2"), zip.copy(key = "wav:Outro"))) {
            assertEquals(Failed("${other.name} foi baixado, mas nao entrou na biblioteca"), run { store.install(other) })
        }
        // Those installs still imported the files under their real names.
        assertTrue(app.soundFonts.exists("PianoSuave.sf2") && app.samplers.exists("PianoAmostras"))
        // With the keys that name them, the same items count as installed.
        assertEquals(Done("Piano Suave (SF2) pronto na biblioteca (aba SONS)."), run { store.install(sf2) })
        assertEquals(Done("Piano em Amostras (WAV) pronto na biblioteca (aba SONS)."), run { store.install(zip) })
        assertTrue(store.isInstalled(sf2) && store.isInstalled(zip))
    }

    @Test
    fun anInstallAfterACancelIsNotBrokenByTheCancelledDownloadEndingLater() {
        val file = File("stubs/server/files/PianoSuave.sf2").readBytes()
        val requests = AtomicInteger()
        val oldCallEnds = CountDownLatch(1)
        // The first request belongs to the install cancelled below, and the second to the fresh
        // install.
        val status = site({ ex ->
            if (requests.incrementAndGet() == 1) {
                // The cancelled install's call stays blocked until the new install asks too.
                oldCallEnds.await(1, TimeUnit.SECONDS)
                ex.reply(503, "")
            } else {
                // Releases the old call first, then waits 300 ms so its 503 reaches the store
                // while the new download is still running. The new job's status must not be taken
                // over by that late failure.
                oldCallEnds.countDown()
                Thread.sleep(300)
                ex.sendResponseHeaders(200, file.size.toLong())
                ex.responseBody.write(file)
            }
        }) {
            // Not wrapped in run, so it returns while the first request is still blocked.
            store.install(item("piano-suave"))
            waitFor("the first download") { requests.get() == 1 }
            store.cancel()
            run { store.install(item("piano-suave")) }
        }
        assertEquals(Done("Piano Suave (SF2) pronto na biblioteca (aba SONS)."), status)
    }

    @Test
    fun aKitInstallsWhatItMissesAndBecomesANewBank() {
        refresh()
        // The catalogue holds exactly one kit, and installing it fetches the items it lacks.
        val done = run { store.installKit(store.catalog.value.kits.single()) }
        assertEquals(Done("Pronto! O banco \"Kit Piano\" foi criado com 3 pads. " +
            "Toque um pad na aba PALCO e toque no teclado."), done)
        assertTrue(app.soundFonts.exists("PianoSuave.sf2") && app.samplers.exists("PianoAmostras"))
        // The bank appears after the job's Done status, so it is polled.
        waitFor("the kit's bank") { app.stage.bank.value?.name == "Kit Piano" }
        val pads = app.stage.bank.value!!.pads
        assertEquals(listOf("Piano SF2", "Piano WAV", "Piano Dividido"), pads.take(3).map { it.name })
        val sounding = pads.map { pad -> pad.parts.filter { it.hasSound } }
        assertEquals(listOf("PianoSuave.sf2"), sounding[0].map { it.soundFont })
        assertEquals(listOf("wav:PianoAmostras"), sounding[1].map { it.soundFont })
        // The split pad gives keys 0 to 59 to one part and 60 to 127 to another.
        assertEquals(listOf(0 to 59, 60 to 127), sounding[2].map { it.lowKey to it.highKey })
        assertTrue(pads.drop(3).all { it.isEmpty })
    }

    @Test
    fun aPaidItemIsRefusedUntilUnlockedAndAPackCodeUnlocksNothing() {
        val paid = item("cordas-premium")
        val refused = Failed("Cordas Premium: compre o pacote e digite o codigo")
        assertEquals(refused, run { store.install(paid) })
        // unlock returns non-null for a code that doesn't verify, and the item stays locked.
        assertNotNull(store.unlock(paid, "ABCD-EFGH-1234"))
        assertFalse(store.isUnlocked(paid))
        assertEquals(refused, run { store.install(paid) })
        assertTrue(store.unlocked.value.isEmpty())
    }
}
