/*
 * Covers the session diary in app.recorder, the daily copy and restore of the stage database by
 * DatabaseGuard, full backups by FullBackup, and soak tests in app.soak. Banks made with
 * createBank mark which database a restarted app opened. Whether a bank is present or absent after
 * restart shows whether a copy, a restore or an import took effect.
 */
package com.synedex.diag

import com.synedex.AppTestRunner
import com.synedex.OxeApplication
import com.synedex.TestFiles
import com.synedex.restart
import com.synedex.waitFor
import com.synedex.monitor.MonitorSettings
import com.synedex.stage.StageDatabase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class DiagnosticsJobsTest {
    private val app = RuntimeEnvironment.getApplication() as OxeApplication

    private fun bank(of: OxeApplication, name: String) = of.stage.banks.value.any { it.name == name }

    /**
     * Bank creation is asynchronous, so this polls until the bank is listed.
     */
    private fun createBank(of: OxeApplication, name: String) {
        of.stage.createBank(name)
        waitFor("bank $name") { bank(of, name) }
    }

    @Test
    fun theSessionDiaryIsReadBackSummarisedAndExported() {
        val recorder = app.recorder
        runBlocking { app.audioEngine.start() }
        recorder.info("SONG", "1: Abertura")
        recorder.warn("XRUN", "n=3 total=3 buffer=192")
        // Engine events reach the diary from another thread, so the test waits for an ENGINE line
        // before reading.
        waitFor("the engine's events in the diary") { recorder.read(recorder.currentFile).any { it.tag == "ENGINE" } }
        assertEquals(recorder.currentFile, recorder.sessions().first())
        val lines = recorder.read(recorder.currentFile)
        assertEquals("APP", lines.first().tag)
        val summary = SessionSummary.of(lines)!!
        // The warn call with XRUN gives 3 xruns and the one warning, and the SONG line gives one
        // song.
        assertEquals(listOf(3L, 1L, 1L), listOf(summary.xruns, summary.songs.toLong(), summary.warnings.toLong()))
        // display() renders the time, a one-letter level and the tag, then the message.
        assertTrue(lines.single { it.tag == "XRUN" }.display()
            .matches(Regex("\\d\\d:\\d\\d:\\d\\d W XRUN n=3 total=3 buffer=192")))
    }

    @Test
    fun aHealthyDatabaseIsCopiedDailyAndABackupComesBackWhenChosenOrWhenTheDatabaseIsDamaged() {
        createBank(app, "No backup")
        val second = restart(app)
        // The restart leaves exactly one backup, named after the day it was taken.
        val backup = DatabaseGuard.backups(app).single()
        assertTrue(backup.name, backup.name.matches(Regex("stage-\\d{4}-\\d\\d-\\d\\d\\.db")))
        waitFor("the kept database") { bank(second, "No backup") }
        // This bank is made after the backup, so a restore must drop it.
        createBank(second, "Depois do backup")

        DatabaseGuard.scheduleRestore(second, backup)
        val third = restart(second)
        waitFor("the restored database") { bank(third, "No backup") }
        assertFalse(bank(third, "Depois do backup"))

        createBank(third, "Antes do dano")
        // Overwrites the database with text so that the next start finds it damaged.
        third.getDatabasePath("stage.db").writeText("nao e um banco")
        val fourth = restart(third)
        waitFor("the backup in place of the damaged database") { bank(fourth, "No backup") }
        assertFalse(bank(fourth, "Antes do dano"))
        // The damaged file is kept beside the database under a corrupt- name rather than deleted.
        assertTrue(third.getDatabasePath("stage.db").parentFile!!.list()!!.any { it.startsWith("stage.db.corrupt-") })
    }

    @Test
    fun aFullBackupIsExportedStagedAndAppliedOnTheNextStart() {
        createBank(app, "No zip")
        app.monitor.set(MonitorSettings(level = 0.5f))
        val cue = TestFiles.write(File(app.filesDir, "cues"), "vinheta.wav", TestFiles.wav())
        val backup = FullBackup.of(app, "stage.db")
        val zip = File(app.cacheDir, FullBackup.defaultFileName())
        val manifest = zip.outputStream().use {
            // The database copy comes through snapshotTo, and the manifest counts one file, the
            // cue.
            backup.export(it, "1.23.0", app.packageName, StageDatabase.VERSION, { dst -> app.stage.database.snapshotTo(dst) })
        }
        assertEquals(1, manifest.files)

        createBank(app, "Fora do zip")
        app.monitor.set(MonitorSettings(level = 1.5f))
        cue.delete()
        // Staging the zip reads back the same manifest. commit then arms it, and the next start
        // applies it, undoing the later bank, the level change and the cue deletion.
        assertEquals(manifest, zip.inputStream().use { backup.stage(it, StageDatabase.VERSION, zip.length()) })
        backup.commit()
        val next = restart(app)
        waitFor("the imported database") { bank(next, "No zip") }
        assertFalse(bank(next, "Fora do zip"))
        assertEquals(0.5f, next.monitor.settings.value.level)
        assertTrue(cue.isFile)
    }

    @Test
    fun aZipThatIsNotAFullBackupIsRefusedAndNothingIsApplied() {
        val backup = FullBackup.of(app, "stage.db")
        val manifest = "manifest.json" to """{"format":1}""".toByteArray()
        // Three zips, each refused with its own message: one with an entry whose path climbs out
        // of files/cues, one without a manifest, and one whose database entry is eight zero bytes.
        for ((zip, refusal) in listOf(
            TestFiles.zip(manifest, "files/cues/../../../databases/stage.db" to ByteArray(8)) to "arquivo invalido",
            TestFiles.zip("files/cues/a.wav" to TestFiles.wav()) to "nao e um backup",
            TestFiles.zip(manifest, "db/stage.db" to ByteArray(8)) to "danificado")) {
            val e = assertThrows(IOException::class.java) { backup.stage(zip.inputStream(), StageDatabase.VERSION) }
            assertTrue(e.message, refusal in e.message!!)
        }
        // With nothing staged, commit throws, and no staging folder is left.
        assertThrows(IllegalStateException::class.java) { backup.commit() }
        assertFalse(File(app.filesDir, "import-staging").exists())
    }

    @Test
    fun aSoakTestRunsReportsProgressAndStops() {
        runBlocking { app.audioEngine.start() }
        app.soak.start(60_000, muted = true)
        // Waits for at least eight notes, and the engine's notesOn count must reach the same.
        waitFor("two beats") { app.soak.progress.value.notes >= 8 }
        assertTrue(app.soak.progress.value.running)
        assertTrue(app.audioEngine.midiSnapshot().notesOn >= 8)
        app.soak.stop()
        waitFor("the end of the soak test") { !app.soak.progress.value.running }
        // Stopping writes a SOAK line starting with fim to the diary.
        assertTrue(app.recorder.read(app.recorder.currentFile).any { it.tag == "SOAK" && it.message.startsWith("fim") })
    }
}
