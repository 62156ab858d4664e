package com.synedex.ui.midi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.synedex.OxeApplication
import com.synedex.audio.EngineSnapshot
import com.synedex.audio.MidiSettings
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiDeviceEntry
import com.synedex.midi.MidiMonitorEvent
import com.synedex.midi.MidiSnapshot
import com.synedex.midi.MidiTarget
import com.synedex.stage.KnobMode
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the MIDI screen. It exposes the engine's MIDI receive settings, the connected
 * devices, polled engine and MIDI snapshots, the MIDI monitor, and the stage's CC map;
 * the screen shows them and calls back to act. This object is only a thin layer over the
 * engine, the device manager and the stage controller.
 */
class MidiViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the manifest names any other Application class.
     */
    private val app = application as OxeApplication
    private val engine = app.audioEngine
    private val midi = app.midiDevices

    /** Whether MIDI is supported on this device. */
    val supported: Boolean = midi.isSupported

    /** Whether the device manager uses its own USB reader. */
    val ownUsbReader: Boolean = midi.usingOwnUsbReader

    val devices: StateFlow<List<MidiDeviceEntry>> = midi.devices
    val settings: StateFlow<MidiSettings> = engine.midiSettings
    val wantsRunning: StateFlow<Boolean> = engine.wantsRunning

    /** MIDI counters, polled every 66 ms and shared across collectors while subscribed. */
    val snapshot: StateFlow<MidiSnapshot> = flow {
        while (true) {
            // This loop ends only when collection is cancelled, and flowOn below keeps these
            // engine calls off the main thread.
            emit(engine.midiSnapshot())
            delay(66)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MidiSnapshot.EMPTY)

    /** Engine state, polled every 250 ms. */
    val engineSnapshot: StateFlow<EngineSnapshot> = flow {
        while (true) {
            emit(engine.snapshot())
            delay(250)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EngineSnapshot.EMPTY)

    /**
     * Rolling history of monitored MIDI events: drains the engine's monitor every 100 ms
     * and keeps the last [MAX_MONITOR] events.
     */
    val monitor: StateFlow<List<MidiMonitorEvent>> = flow {
        // The history lives inside the flow, so it starts empty each time collection restarts
        // after the 5 s WhileSubscribed timeout.
        val history = ArrayDeque<MidiMonitorEvent>()
        // The state keeps its last list while nobody is subscribed, so this first emission clears
        // that stale history on restart.
        emit(emptyList())
        while (true) {
            val fresh = engine.drainMidiMonitor()
            // Nothing is emitted on quiet polls, so the list is not rebuilt every 100 ms.
            if (fresh.isNotEmpty()) {
                history.addAll(fresh)
                // Trims the oldest events first, e.g. 35 held plus 10 fresh gives 45, and 5 are
                // dropped to leave 40.
                while (history.size > MAX_MONITOR) history.removeFirst()
                // reversed() emits a new list, so later changes to the deque never reach
                // collectors.
                emit(history.reversed())   // newest first
            }
            delay(100)
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ---- CC MAP -------------------------------------------------------------------

    /** The stage's controller, which owns the CC map. */
    private val stage = app.stage
    val midiMap: StateFlow<Map<MidiTarget, MidiControl>> =
        stage.midiMap
    val learning: StateFlow<MidiTarget?> = stage.learning
    val knobMode: StateFlow<KnobMode> = stage.knobMode

    // ---- actions -----------------------------------------------------------------

    fun connect(id: Int) = midi.connect(id)
    fun disconnect(id: Int) = midi.disconnect(id)
    fun setSlot(id: Int, slot: Int) = midi.setSlot(id, slot)
    fun setReceiveChannel(channel: Int) = engine.setReceiveChannel(channel)
    fun setPolyphony(voices: Int) = engine.setPolyphony(voices)
    fun panic() = engine.midiPanic()

    // ---- CC MAP actions ------------------------------------------------------------

    /** Arm (or retarget) "learn": the next incoming control binds [target]. */
    fun learn(target: MidiTarget) = stage.learn(target)
    fun cancelLearn() = stage.cancelLearn()
    /**
     * A null control removes the binding for this target.
     */
    fun clearMapping(target: MidiTarget) = stage.assign(target, null)
    fun setAnyChannel(target: MidiTarget, any: Boolean) = stage.setAnyChannel(target, any)
    fun setKnobMode(mode: KnobMode) = stage.setKnobMode(mode)

    /** Starts the audio engine. */
    fun startEngine() {
        // Runs in viewModelScope, so the start is cancelled if the view model is cleared first.
        viewModelScope.launch { engine.start() }
    }

    private companion object {
        /** Maximum number of events kept in the monitor history. */
        const val MAX_MONITOR = 40
    }
}
