package com.synedex.setlist

/**
 * Um repertorio: uma lista ordenada de musicas.
 * `bankId` e opcional em cada musica.
 */
data class Setlist(
    val id: Long,
    val name: String,
    val songs: List<Song>,
) {
    /** Ids de banco distintos, so das musicas que tem um. */
    val bankIds: List<Long> get() = songs.mapNotNull { it.bankId }.distinct()

    fun withSong(index: Int, song: Song): Setlist =
        copy(songs = songs.toMutableList().also { it[index] = song })

    /**
     * The position is clamped, so an index past the end appends and a negative one inserts at the
     * start.
     */
    fun plusSong(song: Song, at: Int = songs.size): Setlist =
        copy(songs = songs.toMutableList().apply { add(at.coerceIn(0, size), song) })

    fun minusSong(index: Int): Setlist =
        copy(songs = songs.toMutableList().apply { removeAt(index) })

    /** Move preservando a ordem de quem ficou. */
    fun moveSong(from: Int, to: Int): Setlist {
        if (from !in songs.indices) return this
        val list = songs.toMutableList()
        val item = list.removeAt(from)
        // The target is clamped against the shortened list. For example, moving 0 to 2 in [A,B,C]
        // gives [B,C,A].
        list.add(to.coerceIn(0, list.size), item)
        return copy(songs = list)
    }
}
