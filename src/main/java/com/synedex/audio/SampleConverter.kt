package com.synedex.audio

/**
 * Stateless; each call goes straight to native code without an engine handle.
 */
object SampleConverter {
    /**
     * Converts a FLAC file to WAV through the native engine. Returns the native result,
     * or null when it is empty.
     */
    fun flacToWav(flacPath: String, wavPath: String): String? =
        NativeAudioBridge.nativeConvertFlacToWav(flacPath, wavPath).ifEmpty { null }
}
