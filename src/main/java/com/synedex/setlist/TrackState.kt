package com.synedex.setlist

/**
 * Estado do backing track da música atual.
 */
data class TrackState(
    val file: String? = null,   // nome do arquivo do track; null = sem track configurado
    val name: String = "",
    val durationMs: Long = 0,
    val start: TrackStart = TrackStart.Manual,
    val missing: Boolean = false // file setado mas não encontrado
)
