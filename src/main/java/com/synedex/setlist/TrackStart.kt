/*
 * Lists when a song's backing track starts, each with an id and label.
 */
package com.synedex.setlist

enum class TrackStart(val id: Int, val label: String) {
    Manual(0, "Manual (botao PLAY)"),
    OnOpen(1, "Ao abrir a musica"),
    CountIn(2, "PLAY com contagem do metronomo");

    companion object {
        /**
         * Unknown ids fall back to Manual.
         */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: Manual
    }
}
