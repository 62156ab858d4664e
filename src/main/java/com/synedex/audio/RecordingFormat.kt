/*
 * Recording formats, each pairing a file extension with a display label.
 */
package com.synedex.audio

enum class RecordingFormat(val extension: String, val label: String) {
    WAV("wav", "WAV (sem compressao, ~11 MB/min)"),
    FLAC("flac", "FLAC (sem perda, ~5-6 MB/min)"),
    M4A("m4a", "M4A / AAC 192 kbps (~1,4 MB/min)")
}
