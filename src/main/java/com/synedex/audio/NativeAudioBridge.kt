/*
 * Declares the JNI entry points of the oxe_audio native engine and loads that library when the
 * object is first used. The Long handle from nativeCreate is passed as the first argument to
 * nearly every other call until it is handed to nativeDestroy. Query calls fill caller-supplied
 * Long, Double or Float arrays in place, and the stats arrays use the indices in StatsLayout. Five
 * functions take no handle and need only the library: the FluidSynth version, the stats layout
 * version, the scene float count, the load voice limit and FLAC conversion.
 */
package com.synedex.audio

import android.media.midi.MidiDevice

object NativeAudioBridge {
    /**
     * Runs on first access to this object, before any external function binds. If the library
     * cannot be found, that first access throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("oxe_audio")
    }

    /**
     * Returns the engine handle that the other handle-taking functions here expect.
     */
    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long)

    external fun nativeStart(
        handle: Long,
        deviceId: Int,
        sampleRate: Int,
        exclusive: Boolean,
        initialBursts: Int,
        channels: Int
    ): Boolean

    external fun nativeStop(handle: Long)
    external fun nativeLoadSlot(handle: Long, slot: Int, filePath: String): String
    external fun nativeUnloadSlot(handle: Long, slot: Int): Boolean
    external fun nativeSetSlotParam(handle: Long, slot: Int, param: Int, value: Float): Boolean
    external fun nativeTrackCommand(handle: Long, action: Int, value: Float): Boolean
    external fun nativeLoadSamplerSlot(
        handle: Long,
        slot: Int,
        compositeName: String,
        bankFolder: String,
        segmentPaths: Array<String>,
        noteRanges: IntArray,
        volumes: FloatArray,
        defaultParams: FloatArray
    ): String
    external fun nativeCueCommand(handle: Long, action: Int, voice: Int, value: Float): Boolean
    external fun nativeSetMasterGain(handle: Long, gain: Float): Boolean
    external fun nativeSetReverbParam(handle: Long, param: Int, value: Float): Boolean
    external fun nativeSetDelayParam(handle: Long, param: Int, value: Float): Boolean
    external fun nativeSetMonitorParam(handle: Long, param: Int, slot: Int, value: Float): Boolean
    external fun nativeSetMasterEqParam(handle: Long, param: Int, value: Float): Boolean
    external fun nativeUnloadTrack(handle: Long): Boolean
    // Gerador de tom.
    external fun nativeSetToneEnabled(handle: Long, enabled: Boolean): Boolean
    external fun nativeSetToneFrequency(handle: Long, hz: Float): Boolean
    external fun nativeSetToneGain(handle: Long, gain: Float): Boolean
    external fun nativeSetToneChannelMode(handle: Long, mode: Int): Boolean
    // Gravação do output.
    external fun nativeRecordStart(handle: Long, filePath: String): String
    external fun nativeRecordStop(handle: Long): Long
    external fun nativeRecordStatus(handle: Long, out: LongArray): Boolean

    /**
     * Unlike most setters here, this returns an Int rather than a Boolean.
     */
    external fun nativeSetBufferSizeBursts(handle: Long, bursts: Int): Int

    /** Habilita o ajuste automático do tamanho do buffer. */
    external fun nativeSetAutoBufferTuning(handle: Long, enabled: Boolean)

    external fun nativeGetSlotPresets(handle: Long, slot: Int): Array<String>

    external fun nativeSetPartSource(handle: Long, part: Int, slot: Int, bank: Int, program: Int): Boolean

    external fun nativeSetPartParam(handle: Long, part: Int, param: Int, value: Float): Boolean

    external fun nativeSetMidiSourceSlot(handle: Long, sourceId: Int, slot: Int): Boolean

    /**
     * midiDevice is nullable, so null can cross into the native call. The result is an Int rather
     * than a Boolean.
     */
    external fun nativeMidiOpenSource(handle: Long, midiDevice: MidiDevice?, sourceId: Int): Int

    external fun nativeMidiCloseSource(handle: Long, sourceId: Int)

    external fun nativeUsbMidiInput(handle: Long, sourceId: Int, bytes: ByteArray, length: Int): Boolean
    external fun nativeUsbMidiClosed(handle: Long, sourceId: Int)
    external fun nativeSetPolyphony(handle: Long, limit: Int): Boolean
    external fun nativeSetReceiveChannel(handle: Long, channel: Int): Boolean
    external fun nativeSetMidiKnobMode(handle: Long, mode: Int): Boolean
    external fun nativeSetMidiMapping(handle: Long, targetType: Int, ccNumber: Int): Boolean
    external fun nativeGetMidiMonitor(handle: Long, out: LongArray): Int
    external fun nativeMidiInject(handle: Long, bytes: ByteArray): Boolean
    external fun nativeMidiPanic(handle: Long)
    external fun nativeSetGlobalTranspose(handle: Long, semitones: Int): Boolean

    external fun nativeClearScenes(handle: Long): Boolean
    external fun nativeMaxLoadVoices(): Int
    external fun nativeSetLoadVoices(handle: Long, voices: Int): Boolean

    external fun nativeSetOutputDevice(handle: Long, deviceId: Int): Boolean

    external fun nativeGetStageStats(handle: Long, out: LongArray, levels: FloatArray): Boolean

    external fun nativeGetSlotMemoryBytes(handle: Long, slot: Int): Long

    external fun nativeSetMetronomeParam(handle: Long, param: Int, value: Float): Boolean

    external fun nativeSceneFloats(): Int

    external fun nativeStoreScene(handle: Long, slot: Int, data: FloatArray): Boolean
    external fun nativeActivateScene(handle: Long, slot: Int, morphMs: Float): Boolean

    external fun nativeGetEvents(handle: Long, afterSequence: Long): Array<String>

    external fun nativeGetSlotInfo(handle: Long, slot: Int): String

    /**
     * Writes into longOut and doubleOut at StatsLayout's indices. StatsLayout sizes them as
     * LONG_COUNT (30) and DOUBLE_COUNT (5).
     */
    external fun nativeGetStats(
        handle: Long,
        longOut: LongArray,
        doubleOut: DoubleArray
    ): Boolean

    /**
     * Needs no handle. SampleConverter.flacToWav turns an empty returned string into null.
     */
    external fun nativeConvertFlacToWav(flacPath: String, wavPath: String): String

    external fun nativeFluidSynthVersion(): String

    /**
     * Reports the native side's layout number. StatsLayout.VERSION holds the Kotlin side's value,
     * currently 2.
     */
    external fun nativeStatsLayoutVersion(): Int
    external fun nativeGetMidiStats(handle: Long, out: LongArray): Boolean
}
