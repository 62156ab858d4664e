/*
 * Lists the sound source kinds, each carrying a display label.
 */
package com.synedex.instrument

enum class SourceKind(val label: String) {
    SoundFont(""),
    Wav("WAV"),
    Sfz("")
}
