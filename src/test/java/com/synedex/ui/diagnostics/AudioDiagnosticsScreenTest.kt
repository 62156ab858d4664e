/*
 * Opens the AUDIO diagnostics screen in a bare activity, with its view models created over the
 * shared app, and drives each card by scrolling to a labelled clickable node and clicking it.
 * Effects are checked both on the app's state, the engine snapshot, settings and signal, the
 * monitor and the license, and on the screen text, polling with waitFor for up to 20 seconds.
 * StandInServer is started before each test for the cards that reach it.
 */
package com.synedex.ui.diagnostics

import com.synedex.ui.AppViewModels
import com.synedex.AppTestRunner
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.synedex.OxeApplication
import com.synedex.StandInServer
import com.synedex.audio.EngineState
import com.synedex.monitor.MonitorMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The AUDIO tab's engine, output, buffer, tone, monitor and demo cards over the engine stand-in. */
@RunWith(AppTestRunner::class)
class AudioDiagnosticsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication() as OxeApplication
    private val engine = app.audioEngine
    /**
     * A new store for each test instance, cleared after each test so its view models do not
     * outlive their screen.
     */
    private val viewModels = AppViewModels(app)

    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000, check)
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The card may not be composed yet, so the scroll is retried until a node with the text and a
     * click action can be reached.
     */
    private fun scrollTo(text: String) =
        waitFor { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text) and hasClickAction()) }.isSuccess }
    private fun click(text: String) {
        scrollTo(text)
        // performScrollTo brings the node itself into view after the list was scrolled to it.
        rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    @Before
    fun screen() {
        StandInServer.start()
        rule.setContent {
            // Providing the store makes the screen's view models come from viewModels, built over
            // this app.
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModels) { AudioDiagnosticsScreen() }
        }
    }

    @After
    fun clear() = viewModels.viewModelStore.clear()

    @Test
    fun engineStartsAndStops() {
        click("INICIAR MOTOR")
        // Both are checked: the engine state and the text the screen shows for it.
        waitFor { engine.snapshot().state == EngineState.RUNNING && shows("RUNNING") }
        click("PARAR MOTOR")
        waitFor { engine.snapshot().state == EngineState.STOPPED && shows("INICIAR MOTOR") }
    }

    @Test
    fun anotherOutputDeviceIsPicked() {
        // Robolectric's built device is no sink and has id 0: give it a role, an id and a name.
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        // mPort holds the role, name, channel masks and the handle that carries the id.
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mRole", 2)
        ReflectionHelpers.setField(port, "mName", "Placa USB")
        ReflectionHelpers.setField(port, "mChannelMasks", IntArray(0))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", 7)
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(device, true)
        // Runs pending main-looper work, so anything the device addition posts has run before the
        // screen is searched.
        shadowOf(Looper.getMainLooper()).idle()

        // The screen labels the device by type, name and channel count; the wait below expects its
        // id 7 in the engine settings.
        click("Interface de audio USB: Placa USB (2 canais)")
        waitFor { engine.settings.value.deviceId == 7 }
    }

    @Test
    fun plusOneBurstGrowsTheBuffer() {
        // The engine is started directly, before the buffer card is used.
        runBlocking { engine.start() }
        scrollTo("+ 1 burst")
        // A started stream begins at 2 bursts; one click raises it to 3 in both the stream and the
        // label.
        waitFor { shows("2 bursts") }
        click("+ 1 burst")
        waitFor { engine.snapshot().stream.bufferBursts == 3 && shows("3 bursts") }
    }

    @Test
    fun testToneTurnsOn() {
        runBlocking { engine.start() }
        click("Tom de teste")
        // The tone counts as on once the signal flag is set and the snapshot shows a left-channel
        // peak above zero.
        waitFor { engine.signal.value.toneEnabled && engine.snapshot().peakLeft > 0 }
    }

    @Test
    fun monitorModeIsChosen() {
        click(MonitorMode.Split.label)
        // Choosing Split brings up the headphone volume control.
        waitFor { app.monitor.settings.value.mode == MonitorMode.Split && shows("Volume do fone") }
    }

    @Test
    fun activationWithAWrongCodeIsRefused() {
        // The activation code field is the only node here that accepts text.
        rule.onNode(hasSetTextAction()).performTextInput("CODIGO-ERRADO")
        click("ATIVAR")
        waitFor { shows("Nao ativou") }
        // After the refusal the license stays inactive.
        assertFalse(app.license.activated.value)
    }

    @Test
    fun updateCheckFindsTheStandInVersion() {
        click("VERIFICAR ATUALIZACAO")
        // StandInServer offers version 1.24.0, which the screen must report.
        waitFor { shows("Versao 1.24.0 disponivel") }
    }
}
