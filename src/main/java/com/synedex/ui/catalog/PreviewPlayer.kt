package com.synedex.ui.catalog

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synedex.catalog.ServerHost
import com.synedex.catalog.TimbreItem

/** Previa dos itens do catalogo pelo player da plataforma: uma por vez, tocada da URL do item. */
class PreviewPlayer {
    /** Id do item que toca agora, ou null; lido pelo Compose. */
    var playing by mutableStateOf<String?>(null)
        private set
    private var player: MediaPlayer? = null

    /** Toca a previa do item, ou para se for ela que esta tocando. */
    fun toggle(item: TimbreItem) {
        val same = playing == item.id
        stop()
        if (same) return
        val p = MediaPlayer()
        player = p
        playing = item.id
        runCatching {
            p.setDataSource(ServerHost.url(item.preview))
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { if (player === it) stop() }
            p.setOnErrorListener { mp, _, _ -> if (player === mp) stop(); true }
            p.prepareAsync()
        }.onFailure { stop() }
    }

    fun stop() {
        player?.release()
        player = null
        playing = null
    }

    /** Solta o player quando o catalogo fecha. */
    fun close() = stop()
}
