package com.synedex.audio

import android.media.midi.MidiDevice
import com.synedex.instrument.SoundFontInfo
import com.synedex.instrument.SoundFontPreset
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiMonitorEvent
import com.synedex.midi.MidiSnapshot
import com.synedex.midi.MidiStatsLayout
import com.synedex.midi.MidiTarget
import com.synedex.sampler.SamplerMapping
import com.synedex.sampler.SamplerParam
import com.synedex.stage.DelayParam
import com.synedex.stage.KnobMode
import com.synedex.stage.MasterEqParam
import com.synedex.stage.MetronomeParam
import com.synedex.stage.PartParam
import com.synedex.stage.ReverbParam
import com.synedex.stage.StageLayout
import com.synedex.stage.StageSnapshot
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Kotlin-facing handle for the native audio engine. Owns its lifecycle; lifecycle and
 * output changes run on a single background dispatcher.
 */
class OxeAudioEngine : AutoCloseable {

    /**
     * A single-thread view of IO. start, stop, background/foreground and settings changes run one
     * at a time, so `_wantsRunning` and `pausedInBackground` are never updated by two of them at
     * once.
     */
    private val control = Dispatchers.IO.limitedParallelism(1)

    @Volatile private var closed = false

    /** Read-held by every native call from its closed check to its end; write-held by close. */
    private val nativeLock = ReentrantReadWriteLock()

    // Scratch arrays reused for every stats call, guarded by statsLock.
    private val statsLongs = LongArray(StatsLayout.LONG_COUNT)
    private val statsDoubles = DoubleArray(StatsLayout.DOUBLE_COUNT)
    private val statsLock = Any()

    /** Settings last applied by the UI. */
    private val _settings = MutableStateFlow(EngineSettings())
    val settings: StateFlow<EngineSettings> = _settings.asStateFlow()

    /** Desired test-signal state. */
    private val _signal = MutableStateFlow(TestSignalSettings())
    val signal: StateFlow<TestSignalSettings> = _signal.asStateFlow()

    /** What the user asked for (Start/Stop), as opposed to the engine's actual state. */
    private val _wantsRunning = MutableStateFlow(false)
    val wantsRunning: StateFlow<Boolean> = _wantsRunning.asStateFlow()

    /** Maximum CPU-load test voices, as reported by native. */
    val maxLoadVoices: Int = NativeAudioBridge.nativeMaxLoadVoices()

    /** Whether the audio keeps running while the app is in the background. */
    @Volatile var backgroundPlayback = true

    /** True while stopped because the app went to the background, never because the user */
    /** asked: [onAppForeground] resumes it without pressing Start again.                   */
    @Volatile private var pausedInBackground = false

    /**
     * Init blocks and property initializers run in declaration order. These checks therefore run
     * before nativeCreate below, so a layout mismatch throws before any native engine exists.
     */
    init {
        // The native data layouts must match what the decoders here expect.
        val statsLayout = NativeAudioBridge.nativeStatsLayoutVersion()
        check(statsLayout == StatsLayout.VERSION) { "Native stats layout $statsLayout != Kotlin 2" }
        check(NativeAudioBridge.nativeSceneFloats() == StageLayout.SCENE_FLOATS) {
            "Native scene layout ${NativeAudioBridge.nativeSceneFloats()} != Kotlin 120"
        }
    }

    /**
     * Created only after the layout checks pass. If a later init step throws, the constructor
     * fails and no caller ever gets an instance to close.
     */
    private val handle: Long = NativeAudioBridge.nativeCreate()

    init {
        // A zero handle means creation failed. The constructor throws before any native call uses
        // it.
        check(handle != 0L) { "nativeCreate failed" }
        // Sending the target state up front keeps what the UI shows in sync with the engine.
        pushSignalState(_signal.value)
    }

    // ---------------------------------------------------------------- lifecycle (IO)

    suspend fun start(): Boolean = withContext(control) {
        nativeLock.read {
            checkOpen()
            // The request is recorded even if startNative fails. A later applySettings then retries
            // the start with the new config.
            _wantsRunning.value = true
            pausedInBackground = false
            startNative(_settings.value)
        }
    }

    suspend fun stop(): Unit = withContext(control) {
        nativeLock.read {
            checkOpen()
            _wantsRunning.value = false
            pausedInBackground = false
            NativeAudioBridge.nativeStop(handle)
        }
    }

    /**
     * Called when the app leaves the foreground: keeps the audio running if background
     * playback is enabled; otherwise stops it. [onAppForeground] resumes it later.
     */
    suspend fun onAppBackground(): Unit = withContext(control) {
        nativeLock.read {
            if (closed) return@withContext
            // Nothing to pause if the user never asked to run, or if background playback is on. The
            // flag is read at the moment the app leaves the foreground.
            if (!_wantsRunning.value || backgroundPlayback) return@withContext
            // Marked before stopping, so onAppForeground can tell this pause apart from a user stop,
            // which always clears the flag.
            pausedInBackground = true
            NativeAudioBridge.nativeStop(handle)
        }
    }

    /**
     * Resumes audio that was stopped because the app left the foreground, without the
     * user having to press Start again. A stop the USER asked for never counts as
     * `pausedInBackground`.
     */
    suspend fun onAppForeground(): Unit = withContext(control) {
        nativeLock.read {
            // Only a background pause is resumed. After a user stop or a close, coming back to the
            // foreground starts nothing.
            if (closed || !pausedInBackground) return@withContext
            pausedInBackground = false
            // Starts with the current settings, so settings applied while paused take effect here.
            if (_wantsRunning.value) startNative(_settings.value)
        }
    }

    suspend fun selectOutputDevice(deviceId: Int): Boolean = withContext(control) {
        nativeLock.read {
            checkOpen()
            // Recorded in the settings so later restarts through startNative reopen the same device.
            _settings.update { it.copy(deviceId = deviceId) }
            NativeAudioBridge.nativeSetOutputDevice(handle, deviceId)
        }
    }

    suspend fun applySettings(newSettings: EngineSettings): Boolean = withContext(control) {
        nativeLock.read {
            checkOpen()
            _settings.value = newSettings
            // Restarts only if the user wants the engine running and it is not paused in the
            // background; otherwise the new config applies on the next start.
            if (!_wantsRunning.value) return@withContext true
            // While paused in the background only the stored settings change. onAppForeground restarts
            // with them.
            if (pausedInBackground) return@withContext true
            startNative(newSettings)
        }
    }

    /**
     * Runs on the caller's thread, not on `control`.
     */
    fun setAutoBufferTuning(enabled: Boolean) {
        nativeLock.read {
            if (closed) return
            NativeAudioBridge.nativeSetAutoBufferTuning(handle, enabled)
        }
    }

    /** Sets the buffer size in bursts. Returns the native result, or -1 if the engine is closed. */
    suspend fun setBufferSizeBursts(bursts: Int): Int = withContext(control) {
        nativeLock.read {
            // Returns -1 when closed instead of throwing, unlike start and stop.
            if (closed) return@withContext -1
            NativeAudioBridge.nativeSetBufferSizeBursts(handle, bursts)
        }
    }

    private fun startNative(s: EngineSettings): Boolean = NativeAudioBridge.nativeStart(
        handle, s.deviceId, s.sampleRate.hz, s.preferExclusive,
        s.initialBufferBursts, s.outputChannels,
    )

    // ----------------------------------------------------- test signal

    fun setToneEnabled(enabled: Boolean) = updateSignal { it.copy(toneEnabled = enabled) }

    fun setToneFrequency(hz: Float) = updateSignal { it.copy(frequencyHz = hz) }

    fun setToneLevelDb(db: Float) = updateSignal { it.copy(levelDb = db) }

    fun setToneChannelMode(mode: ToneChannelMode) = updateSignal { it.copy(channelMode = mode) }

    /** Sets the number of CPU-load test voices. */
    fun setLoadVoices(voices: Int) =
        // Clamped so the UI displays the value actually applied.
        updateSignal { it.copy(loadVoices = voices.coerceIn(0, maxLoadVoices)) }

    /** Changes the UI model and sends to the native one EVERY field that moved.      */
    /** Comparing with the previous value keeps UI === native by construction.        */
    private inline fun updateSignal(transform: (TestSignalSettings) -> TestSignalSettings) {
        nativeLock.read {
            if (closed) return
            val old = _signal.value
            val new = transform(old)
            // The UI model is updated first. Each native setter below fires only for a field whose
            // value changed, so an unchanged field sends nothing.
            _signal.value = new
            if (new.toneEnabled != old.toneEnabled) NativeAudioBridge.nativeSetToneEnabled(handle, new.toneEnabled)
            if (new.frequencyHz != old.frequencyHz) NativeAudioBridge.nativeSetToneFrequency(handle, new.frequencyHz)
            // Native takes a linear gain, so the level in dB is converted before sending.
            if (new.levelDb != old.levelDb) NativeAudioBridge.nativeSetToneGain(handle, AudioMath.dbToLinear(new.levelDb.toDouble()).toFloat())
            if (new.channelMode != old.channelMode) NativeAudioBridge.nativeSetToneChannelMode(handle, new.channelMode.nativeValue)
            if (new.loadVoices != old.loadVoices) NativeAudioBridge.nativeSetLoadVoices(handle, new.loadVoices)
        }
    }

    /** Complete push of the target state at creation. */
    private fun pushSignalState(s: TestSignalSettings) {
        NativeAudioBridge.nativeSetToneEnabled(handle, s.toneEnabled)
        NativeAudioBridge.nativeSetToneFrequency(handle, s.frequencyHz)
        NativeAudioBridge.nativeSetToneGain(handle, AudioMath.dbToLinear(s.levelDb.toDouble()).toFloat())
        NativeAudioBridge.nativeSetToneChannelMode(handle, s.channelMode.nativeValue)
        NativeAudioBridge.nativeSetLoadVoices(handle, s.loadVoices)
    }

    // ------------------------------------------------------ MIDI

    private val _midiSettings = MutableStateFlow(MidiSettings())
    val midiSettings: StateFlow<MidiSettings> = _midiSettings.asStateFlow()

    /** Opens a MIDI source on the device. Returns the native result, or 0 if the engine is closed. */
    fun midiOpenSource(device: MidiDevice, sourceId: Int): Int {
        nativeLock.read {
            // Returns 0 when closed instead of a native result.
            if (closed) return 0
            return NativeAudioBridge.nativeMidiOpenSource(handle, device, sourceId)
        }
    }

    fun midiCloseSource(sourceId: Int) {
        nativeLock.read {
            if (closed) return
            NativeAudioBridge.nativeMidiCloseSource(handle, sourceId)
        }
    }

    /** Injects raw MIDI bytes into the engine. */
    fun midiInject(bytes: ByteArray): Boolean =
        nativeLock.read {
            if (closed) false else NativeAudioBridge.nativeMidiInject(handle, bytes)
        }

    fun usbMidiInput(sourceId: Int, bytes: ByteArray, length: Int): Boolean =
        nativeLock.read {
            if (closed) false else NativeAudioBridge.nativeUsbMidiInput(handle, sourceId, bytes, length)
        }

    fun usbMidiClosed(sourceId: Int) {
        nativeLock.read {
            if (closed) return
            NativeAudioBridge.nativeUsbMidiClosed(handle, sourceId)
        }
    }

    /** Sends a MIDI panic to the engine. */
    fun midiPanic() {
        nativeLock.read {
            if (closed) return
            NativeAudioBridge.nativeMidiPanic(handle)
        }
    }

    /** Sets the polyphony, clamped to 1..[MAX_POLYPHONY]. */
    fun setPolyphony(voices: Int) {
        nativeLock.read {
            if (closed) return
            // Values outside the range are clamped: 0 becomes 1 and 200 becomes MAX_POLYPHONY (128).
            // The stored value is the one sent to native.
            val clamped = voices.coerceIn(1, MAX_POLYPHONY)
            _midiSettings.update { it.copy(polyphony = clamped) }
            NativeAudioBridge.nativeSetPolyphony(handle, clamped)
        }
    }

    /** Channels outside 0..15 become -1 (omni). */
    fun setReceiveChannel(channel: Int) {
        nativeLock.read {
            if (closed) return
            // For example, channel 16 or -5 is stored and sent as -1.
            val ch = if (channel in 0..15) channel else -1
            _midiSettings.update { it.copy(receiveChannel = ch) }
            NativeAudioBridge.nativeSetReceiveChannel(handle, ch)
        }
    }

    /** [MidiSnapshot.EMPTY] if the engine is gone. */
    fun midiSnapshot(): MidiSnapshot {
        nativeLock.read {
            if (closed) return MidiSnapshot.EMPTY
            // Locks on the scratch array itself. Two pollers would otherwise overwrite it while the
            // other is still decoding.
            synchronized(midiStatsLongs) {
                return if (NativeAudioBridge.nativeGetMidiStats(handle, midiStatsLongs)) {
                    MidiSnapshot.decode(midiStatsLongs)
                } else {
                    MidiSnapshot.EMPTY
                }
            }
        }
    }

    /** Drains the raw MIDI messages accumulated so far. */
    fun drainMidiMonitor(): List<MidiMonitorEvent> {
        nativeLock.read {
            if (closed) return emptyList()
            synchronized(monitorBuffer) {
                val count = NativeAudioBridge.nativeGetMidiMonitor(handle, monitorBuffer)
                // Decodes exactly the count native reports. A count of 0 yields an empty list.
                return List(count) { i -> MidiMonitorEvent.decode(monitorBuffer, i) }
            }
        }
    }

    // ----------------------------------------------------- LOADED slots (IO)

    private val loader = Dispatchers.IO.limitedParallelism(1)

    val fluidSynthVersion: String = NativeAudioBridge.nativeFluidSynthVersion()

    /**
     * Loads run on their own single-thread dispatcher. A long load then never delays start/stop on
     * `control`, and loads still run one at a time.
     */
    suspend fun loadSlot(slot: Int, path: String): String? = withContext(loader) {
        nativeLock.read {
            // When closed this returns an error message instead of throwing as checkOpen does.
            if (closed) return@withContext "Motor encerrado"
            val error = NativeAudioBridge.nativeLoadSlot(handle, slot, path)
            // Native reports success as an empty string, which becomes null here.
            error.ifEmpty { null }
        }
    }

    suspend fun unloadSlot(slot: Int): Boolean = withContext(loader) {
        nativeLock.read {
            !closed && NativeAudioBridge.nativeUnloadSlot(handle, slot)
        }
    }

    /** Loads a sampler instrument from sample files into a slot. */
    suspend fun loadSamplerSlot(
        slot: Int,
        mapping: SamplerMapping,
        folder: String,
        paths: List<String>,
    ): String? = withContext(loader) {
        nativeLock.read {
            if (closed) return@withContext "Motor encerrado"
            // Only the zone ints and floats are passed. The first component is unused.
            val (_, zoneInts, zoneFloats) = mapping.nativeZones()
            val error = NativeAudioBridge.nativeLoadSamplerSlot(
                handle, slot, mapping.name, folder, paths.toTypedArray(),
                zoneInts, zoneFloats, mapping.envelope.nativeArray(),
            )
            error.ifEmpty { null }
        }
    }

    /** Changes one sampler parameter on the fly. */
    fun setSamplerParam(slot: Int, param: SamplerParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetSlotParam(handle, slot, param.nativeId, value)
        }

    /** Memory used by a slot, in bytes; 0 if the engine is closed. */
    fun slotMemoryBytes(slot: Int): Long =
        nativeLock.read {
            if (closed) 0L else NativeAudioBridge.nativeGetSlotMemoryBytes(handle, slot)
        }

    /** Info on the SoundFont loaded in a slot. */
    fun slotInfo(slot: Int): SoundFontInfo = nativeLock.read {
        if (closed) {
            SoundFontInfo.NONE
        } else {
            SoundFontInfo.parse(NativeAudioBridge.nativeGetSlotInfo(handle, slot))
        }
    }

    /** The presets of the slot's SoundFont, in the order native returns them. */
    fun slotPresets(slot: Int): List<SoundFontPreset> {
        nativeLock.read {
            if (closed) return emptyList()
            // Entries that fail to parse are dropped, so the list can be shorter than what native
            // returned.
            return NativeAudioBridge.nativeGetSlotPresets(handle, slot)
                .mapNotNull { SoundFontPreset.parse(it) }
        }
    }

    // ----------------------------------------------------------- musical control

    fun storeScene(index: Int, packed: FloatArray): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeStoreScene(handle, index, packed)
        }

    fun activateScene(index: Int, fadeMs: Float = 0f): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeActivateScene(handle, index, fadeMs)
        }

    fun clearScenes(): Boolean = nativeLock.read {
        !closed && NativeAudioBridge.nativeClearScenes(handle)
    }

    /** Sets one parameter of a part. */
    fun setPartParam(part: Int, param: PartParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetPartParam(handle, part, param.nativeId, value)
        }

    /** Sets the slot, bank and program a part plays. */
    fun setPartSource(part: Int, slot: Int, bank: Int, program: Int): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetPartSource(handle, part, slot, bank, program)
        }

    /**
     * The value is clamped to 0..1 before sending.
     */
    fun setReverbParam(param: ReverbParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetReverbParam(
                handle, param.nativeId, value.coerceIn(0f, 1f),
            )
        }

    fun setMidiSourceSlot(sourceId: Int, slot: Int): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMidiSourceSlot(
                handle, sourceId, slot.coerceIn(0, 4),
            )
        }

    /**
     * Clamped to ±48 semitones (four octaves). A request for 60 is sent as 48.
     */
    fun setGlobalTranspose(semitones: Int): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetGlobalTranspose(
                handle, semitones.coerceIn(-48, 48),
            )
        }

    // ----------------------------------------------------------- effect sends

    fun setDelayParam(param: DelayParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetDelayParam(handle, param.nativeId, value)
        }

    // ----------------------------------------------------------- master EQ

    fun setMasterEqParam(param: MasterEqParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMasterEqParam(handle, param.nativeId, value)
        }

    // ----------------------------------------------------------- metronome

    fun setMetronomeParam(param: MetronomeParam, value: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMetronomeParam(handle, param.nativeId, value)
        }

    // ----------------------------------------------------------- stage

    fun cueCommand(action: Int, pad: Int, value: Float = 0f): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeCueCommand(handle, action, pad, value)
        }

    fun trackCommand(action: Int, value: Float = 0f): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeTrackCommand(handle, action, value)
        }

    /** Unloads the track. */
    fun unloadTrack(): Boolean = nativeLock.read {
        !closed && NativeAudioBridge.nativeUnloadTrack(handle)
    }

    fun setMonitorParam(param: Int, value: Float, pad: Int = 0): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMonitorParam(handle, param, pad, value)
        }

    // ----------------------------------------------------------- recording

    /** @return the error, or null on success. */
    fun startRecording(path: String): String? =
        nativeLock.read {
            if (closed) "Motor encerrado" else
                NativeAudioBridge.nativeRecordStart(handle, path).ifEmpty { null }
        }

    /** Stops the recording; returns the native result, or 0 if the engine is closed. */
    fun stopRecording(): Long = nativeLock.read {
        if (closed) 0L else NativeAudioBridge.nativeRecordStop(handle)
    }

    /**
     * A fresh array on every call. When closed it stays all zeros.
     */
    fun recordStatus(): LongArray = LongArray(5).also {
        nativeLock.read {
            if (!closed) NativeAudioBridge.nativeRecordStatus(handle, it)
        }
    }

    fun setMasterGain(gain: Float): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMasterGain(handle, gain)
        }

    /** A null control is sent as -1 (no mapping). */
    fun setMidiMapping(target: MidiTarget, control: MidiControl?): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMidiMapping(
                handle, target.nativeId, control?.pack() ?: -1,
            )
        }

    fun setMidiKnobMode(mode: KnobMode): Boolean =
        nativeLock.read {
            !closed && NativeAudioBridge.nativeSetMidiKnobMode(handle, mode.nativeId)
        }

    // Reusable scratch arrays for the MIDI and stage snapshots.
    private val midiStatsLongs = LongArray(MidiStatsLayout.LONG_COUNT)
    /**
     * Drained under its own monitor in drainMidiMonitor, separate from midiStatsLongs, so MIDI
     * stats and monitor polls don't block each other.
     */
    private val monitorBuffer = LongArray(192)

    private val stageLongs = LongArray(StageSnapshot.LONG_COUNT)
    private val stageFloats = FloatArray(StageSnapshot.FLOAT_COUNT)

    /** Polls the stage meters; [StageSnapshot.EMPTY] if the engine is gone. */
    fun stageSnapshot(): StageSnapshot {
        nativeLock.read {
            if (closed) return StageSnapshot.EMPTY
            // The stageLongs lock also guards stageFloats, since both are filled and decoded together.
            synchronized(stageLongs) {
                return if (NativeAudioBridge.nativeGetStageStats(handle, stageLongs, stageFloats)) {
                    StageSnapshot.decode(stageLongs, stageFloats)
                } else {
                    StageSnapshot.EMPTY
                }
            }
        }
    }

    // ------------------------------------------------------------------ telemetry (polling)

    fun snapshot(): EngineSnapshot {
        nativeLock.read {
            if (closed) return EngineSnapshot.EMPTY
            // statsLock guards both statsLongs and statsDoubles, which native fills in one call.
            synchronized(statsLock) {
                return if (NativeAudioBridge.nativeGetStats(handle, statsLongs, statsDoubles)) {
                    EngineSnapshot.decode(statsLongs, statsDoubles)
                } else {
                    EngineSnapshot.EMPTY
                }
            }
        }
    }

    fun events(afterSequence: Long): List<EngineEvent> {
        nativeLock.read {
            if (closed) return emptyList()
            return NativeAudioBridge.nativeGetEvents(handle, afterSequence)
                .mapNotNull { EngineEvent.parse(it) }
        }
    }

    /**
     * `closed` is set before nativeDestroy, so guarded calls after this return their closed
     * values. A second close does nothing. The write lock waits for the native calls in flight.
     */
    override fun close() {
        nativeLock.write {
            if (closed) return
            closed = true
            NativeAudioBridge.nativeDestroy(handle)
        }
    }

    private fun checkOpen() {
        check(!closed) { "OxeAudioEngine is closed" }
    }

    companion object {
        /** Maximum polyphony accepted by [setPolyphony]. */
        const val MAX_POLYPHONY: Int = 128
    }
}
