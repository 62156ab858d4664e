/*
 * Compose UI tests for a setlist's live screen, run at a forced size of 1024 by 700 dp. Each test
 * builds Banco A, creates a setlist named Show and adds songs through a SetlistViewModel made on
 * the test's application. It also writes a WAV backing track into app.tracks.dir. On every poll,
 * waitFor idles the main looper for 20 ms, so posted work and the view model's flows move on while
 * it waits. The first test swaps SetlistScreen for LiveScreen through a state flag and steps
 * through songs, pads, transpose, track play and stop, and the lock overlay. The second checks a
 * count-in start.
 */
package com.synedex.ui.setlist

import com.synedex.AppTestRunner
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.DeviceConfigurationOverride
import androidx.compose.ui.test.ForcedSize
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.synedex.OxeApplication
import com.synedex.forgetTheFirstApplication
import com.synedex.TestFiles
import com.synedex.setlist.Song
import com.synedex.setlist.TrackStart
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LiveScreenTest {
    /**
     * Placed in init ahead of the property initialisers, so it runs before app and vm are read
     * below.
     */
    init { forgetTheFirstApplication() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    /**
     * One view model serves both SetlistScreen and LiveScreen, so entering live mode keeps its
     * setlist and position.
     */
    private val vm = SetlistViewModel(app)

    /**
     * Each poll advances the main looper 20 ms of simulated time, running what falls due, and then
     * checks; it fails after 10 seconds.
     */
    private fun waitFor(check: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); check() }

    private fun waitForText(text: String) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun goLiveStepSongsPlayPadsTransposeTrackLockAndPanic() {
        app.createBankA()
        vm.create("Show")
        // Creation is asynchronous; both the bank and the current setlist must exist before songs
        // refer to the bank id.
        waitFor { app.bankA() != null && vm.current.value != null }
        val bankId = app.bankA()!!
        // Two seconds of audio for Abertura's backing track.
        TestFiles.write(app.tracks.dir, "base.wav", TestFiles.wav(seconds = 2.0))
        // Song 1: main pad 0, second pad 1, transpose +2 and the WAV; song 2 below uses pad 2
        // only.
        vm.addSong(Song("Abertura", bankId, mainPad = 0, secondPad = 1, transpose = 2, trackFile = "base.wav"))
        // Waited on before adding the next song, so Abertura is stored before Final is added.
        waitFor { vm.current.value?.songs?.size == 1 }
        vm.addSong(Song("Final", bankId, mainPad = 2))
        waitFor { vm.current.value?.songs?.size == 2 }
        // Snapshot state, so the AO VIVO callback and onClose recompose into the other screen.
        var live by mutableStateOf(false)
        // Counts onPanic calls from the lock overlay.
        var panics = 0
        // Live mode is laid out for a tablet in landscape.
        rule.setContent {
            DeviceConfigurationOverride(DeviceConfigurationOverride.ForcedSize(DpSize(1024.dp, 700.dp))) {
                if (live) LiveScreen(vm, onPanic = { panics++ }, onClose = { live = false })
                else SetlistScreen(vm) { live = true }
            }
        }

        rule.onNodeWithText("\u25B6  AO VIVO").performClick()
        // Song position is shown one-based over the song count.
        waitForText("MUSICA 1 DE 2")
        rule.onNodeWithText("PROXIMA  ▶").performClick()
        waitFor { vm.songIndex.value == 1 }
        waitForText("MUSICA 2 DE 2")
        rule.onNodeWithText("◀  ANTERIOR").performClick()
        // Back on song 1, its bank is selected again along with main pad 0.
        waitFor { vm.songIndex.value == 0 && vm.bank.value?.id == bankId && vm.activePad.value == 0 }

        rule.onNodeWithText("SECUNDARIO").performClick()
        // SECUNDARIO picks the song's second pad, 1.
        waitFor { vm.activePad.value == 1 }

        rule.onNodeWithText("+½").performScrollTo().performClick()
        // A half step up from the song's +2 gives 3.
        waitFor { vm.transpose.value == 3 }
        rule.onNodeWithText("DA MUSICA (+2)").performScrollTo().performClick()
        // Resetting to the song's own transpose returns it to 2.
        waitFor { vm.transpose.value == 2 }

        // The play button is waited for, because its label follows state collected on the main
        // thread.
        waitForText("▶ PLAY")
        rule.onNodeWithText("▶ PLAY").performScrollTo().performClick()
        // Play starts the backing track in the engine.
        waitFor { vm.snapshot.value.trackActive }
        waitForText("■ STOP")
        rule.onNodeWithText("■ STOP").performScrollTo().performClick()
        // Stop ends it, and the label goes back to play.
        waitFor { !vm.snapshot.value.trackActive }
        waitForText("▶ PLAY")

        // Locked, the screen ignores taps and only the overlay's panic and long press answer.
        rule.onNodeWithText("Travar").performClick()
        // While locked, this tap must leave the song unchanged.
        rule.onNodeWithText("PROXIMA  ▶").performClick()
        // Lets any effect of the tap settle before checking that there was none.
        rule.waitForIdle()
        assertEquals(0, vm.songIndex.value)
        // Two PANIC nodes exist while locked; the last one is taken as the overlay's.
        rule.onAllNodesWithText("PANIC").onLast().performClick()
        assertEquals(1, panics)
        rule.onNodeWithText("SEGURE PARA DESTRAVAR").performTouchInput { longClick() }
        // A long press removes the locked overlay.
        rule.onNodeWithText("TELA TRAVADA").assertDoesNotExist()
        rule.onNodeWithText("PROXIMA  ▶").performClick()
        // Taps work again after unlocking.
        waitFor { vm.songIndex.value == 1 }
    }

    @Test
    fun countInAndPlayStartsTheTrackOnceTheCountIsOver() {
        app.createBankA()
        vm.create("Show")
        waitFor { app.bankA() != null && vm.current.value != null }
        // Four seconds is longer than the two-second count, so the track is still running when
        // checked.
        TestFiles.write(app.tracks.dir, "base.wav", TestFiles.wav(seconds = 4.0))
        // CountIn start: the track waits for the count before it plays.
        vm.addSong(Song("Abertura", app.bankA()!!, mainPad = 0, trackFile = "base.wav", trackStart = TrackStart.CountIn))
        waitFor { vm.current.value?.songs?.size == 1 }
        // Enters live mode on the view model directly, since only LiveScreen is composed.
        vm.enterLive()
        rule.setContent {
            DeviceConfigurationOverride(DeviceConfigurationOverride.ForcedSize(DpSize(1024.dp, 700.dp))) {
                LiveScreen(vm, onPanic = {}, onClose = {})
            }
        }

        waitForText("\u25b6 CONTAR + PLAY")
        rule.onNodeWithText("\u25b6 CONTAR + PLAY").performScrollTo().performClick()
        // One bar of 4/4 at 120 BPM: the track waits for two seconds, then plays.
        waitForText("aguardando a contagem...")
        // During the count, the track is not yet active.
        assertFalse(vm.snapshot.value.trackActive)
        // Polled until the count ends: the track is active and the count-in flag has cleared.
        waitFor { vm.snapshot.value.trackActive && !vm.snapshot.value.metronomeCountIn }
        // The screen shows the engine's state once the main thread has collected it.
        waitFor { rule.onAllNodesWithText("aguardando a contagem...").fetchSemanticsNodes().isEmpty() }
    }
}
