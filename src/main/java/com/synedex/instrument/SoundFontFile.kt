package com.synedex.instrument

/** Arquivo SoundFont: nome, caminho e tamanho em bytes. */
data class SoundFontFile(
    val name: String,
    val path: String,
    val sizeBytes: Long
)
