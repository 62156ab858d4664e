/*
 * Connects the app's shared audio engine to a diagnostics screen. It passes on the engine's
 * settings, signal and run-request flows and the app's output device list unchanged. It turns the
 * engine's pull-style snapshot and event queries into polled StateFlows that poll only while
 * collected, stopping five seconds after the last subscriber leaves. Engine-control calls go
 * through runControl, which raises the shared busy flag for the length of each launched call;
 * tone, load and auto-buffer setters call the engine directly and leave busy untouched.
 */
package com.synedex.ui.diagnostics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.OxeApplication
import com.synedex.audio.EngineEvent
import com.synedex.audio.EngineSettings
import com.synedex.audio.EngineSnapshot
import com.synedex.audio.OutputDevice
import com.synedex.audio.OxeAudioEngine
import com.synedex.audio.TestSignalSettings
import com.synedex.audio.ToneChannelMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/** ViewModel layer for the audio diagnostics screen. */
class AudioDiagnosticsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the application is not an OxeApplication.
     */
    private val app = application as OxeApplication
    private val engine: OxeAudioEngine = app.audioEngine

    /**
     * Read once at construction, so later engine changes to this value are not reflected.
     */
    val maxLoadVoices: Int = engine.maxLoadVoices

    /** The engine's own state flows, exposed as they are. */
    val settings: StateFlow<EngineSettings> = engine.settings
    val signal: StateFlow<TestSignalSettings> = engine.signal
    val wantsRunning: StateFlow<Boolean> = engine.wantsRunning

    val devices: StateFlow<List<OutputDevice>> = app.outputDevices.devices

    /**
     * Engine telemetry, polled every [POLL_MS] on the default dispatcher.
     */
    val snapshot: StateFlow<EngineSnapshot> = flow {
        while (true) {
            emit(engine.snapshot())
            delay(POLL_MS)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EngineSnapshot.EMPTY)

    /**
     * Engine events, accumulated rather than replaced: each poll fetches the
     * events after the last seen sequence, keeps the newest [MAX_EVENTS] and
     * emits them newest first.
     */
    val events: StateFlow<List<EngineEvent>> = flow {
        val recentEvents = ArrayDeque<EngineEvent>()
        // Cursor into the engine's event sequence; the first query passes 0.
        var since = 0L
        emit(emptyList<EngineEvent>())
        while (true) {
            val fresh = engine.events(since)
            if (fresh.isNotEmpty()) {
                // The last element's sequence becomes the cursor, so the next query asks only for
                // events after it.
                since = fresh.last().sequence
                recentEvents.addAll(fresh)
                // Drops the oldest first; for example, 190 held plus 30 fresh leaves the newest
                // 200.
                while (recentEvents.size > MAX_EVENTS) recentEvents.removeFirst()
                // reversed() builds a new list, so each emission is a distinct value and the deque
                // itself is never handed out.
                emit(recentEvents.reversed())
            }
            delay(EVENTS_POLL_MS)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun toggleEngine() = runControl {
        // Decides from the requested state, not the measured one.
        if (engine.wantsRunning.value) engine.stop() else engine.start()
    }

    fun selectDevice(deviceId: Int) = runControl {
        engine.selectOutputDevice(deviceId)
    }

    fun applySettings(newSettings: EngineSettings) = runControl {
        engine.applySettings(newSettings)
    }

    fun setBufferBursts(bursts: Int) = runControl {
        engine.setBufferSizeBursts(bursts)
    }

    fun setAutoBuffer(enabled: Boolean) {
        engine.setAutoBufferTuning(enabled)
    }

    fun setToneEnabled(enabled: Boolean) = engine.setToneEnabled(enabled)

    fun setToneFrequency(hz: Float) = engine.setToneFrequency(hz)

    fun setToneLevelDb(db: Float) = engine.setToneLevelDb(db)

    fun setChannelMode(mode: ToneChannelMode) = engine.setToneChannelMode(mode)

    fun setLoadVoices(voices: Int) = engine.setLoadVoices(voices)

    private fun runControl(block: suspend () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            try {
                block()
            } finally {
                // Re-enable even if the call throws.
                _busy.value = false
            }
        }
    }

    private companion object {
        /**
         * Gives roughly ten snapshots per second while the screen is collecting.
         */
        const val POLL_MS = 100L
        const val EVENTS_POLL_MS = 500L
        const val MAX_EVENTS = 200
    }
}
