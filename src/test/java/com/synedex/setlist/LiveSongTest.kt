/*
 * A setlist song drives the stage: importing a backing track, then goToSong opening the song's
 * bank and main pad and applying transpose, delay time and metronome tempo. It then loads the
 * track and tries the start modes: manual play, count-in arming and start on open. The import
 * helper turns the callback API into a blocking result.
 */
package com.synedex.setlist

import com.synedex.AppTestRunner
import android.net.Uri
import com.synedex.TestFiles
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.waitFor
import com.synedex.stage.DelaySettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class LiveSongTest {
    /**
     * Returns the callback's file and error pair, read only after waitFor sees it set.
     */
    private fun import(app: com.synedex.OxeApplication, name: String, bytes: ByteArray): Pair<String?, String?> {
        var result: Pair<String?, String?>? = null
        app.tracks.import(Uri.fromFile(TestFiles.write(app.cacheDir, name, bytes))) { file, error -> result = file to error }
        waitFor("the track import") { result != null }
        return result!!
    }

    @Test
    fun goingToASongOpensItsBankPadAndTransposeAndItsBackingTrackPlaysInEachStartMode() {
        val app = app()
        val stage = app.stage
        soundFont(app, "A.sf2", "Piano")
        createPad(app, 0)
        // The new bank opens at once, so pad 2 goes into Show; reopening the first bank makes
        // goToSong switch banks.
        stage.createBank("Show")
        waitFor("the second bank") { stage.bank.value?.name == "Show" }
        val bank = stage.bank.value!!.id
        createPad(app, 2)
        stage.openBank(stage.banks.value.first().id)
        waitFor("the first bank open") { stage.bank.value?.id != bank }

        // File names come from the provider; a file Uri has none, so the fallback name is used.
        val (file, error) = import(app, "Base.wav", TestFiles.wav(seconds = 1.0))
        assertEquals("playback.wav" to null, file to error)
        assertEquals(1000L, app.tracks.durationMs(file))
        // The text file is refused, and the listing below shows only the WAV remains in the track
        // folder.
        assertTrue(import(app, "Base.txt", ByteArray(10)).second!!.startsWith("Playback nao importado"))
        assertEquals(listOf(file), app.tracks.dir.list()!!.toList())

        val setlists = app.setlists
        setlists.create("Show")
        waitFor("the setlist") { setlists.current.value != null }
        setlists.addSong(Song("Abertura", bank, mainPad = 2, transpose = 3, bpm = 100f, trackFile = file))
        waitFor("the song") { setlists.current.value!!.songs.size == 1 }
        setlists.goToSong(0)
        waitFor("the song's bank and pad") { stage.bank.value?.id == bank && stage.activePad.value == 2 }
        assertEquals(3, stage.transpose.value)
        // bpm 100 sets both the delay time, through DelaySettings.msForTempo, and the metronome.
        assertEquals(DelaySettings.msForTempo(100f), stage.delay.value.timeMs)
        assertEquals(100f, stage.metronome.value.bpm)
        waitFor("the track loaded") { app.tracks.current.value.file == file && stage.snapshot.value.trackLoaded }
        // The song's transpose of 3 reaches the engine as global transpose.
        assertEquals(3, stage.snapshot.value.globalTranspose)
        assertEquals(1000L, app.tracks.current.value.durationMs)

        app.tracks.play()
        waitFor("the track playing") { stage.snapshot.value.trackActive }
        app.tracks.stop()
        waitFor("the track stopped") { !stage.snapshot.value.trackActive }

        val song = setlists.current.value!!.songs[0]
        setlists.updateSong(0, song.copy(trackStart = TrackStart.CountIn))
        waitFor("the count-in mode") { app.tracks.current.value.start == TrackStart.CountIn }
        app.tracks.play()
        // In CountIn mode play only arms the track: trackArmed is set while trackActive stays
        // false.
        waitFor("the track armed") { stage.snapshot.value.trackArmed && !stage.snapshot.value.trackActive }

        setlists.updateSong(0, song.copy(trackStart = TrackStart.OnOpen))
        waitFor("the on-open mode") { app.tracks.current.value.start == TrackStart.OnOpen }
        // Going to the same song again in OnOpen mode starts the track without a play call.
        setlists.goToSong(0)
        waitFor("the track started on open") { stage.snapshot.value.trackActive }
        assertTrue(File(app.tracks.dir, file!!).isFile)
    }
}
