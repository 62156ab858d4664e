package com.synedex.ui.setlist

import com.synedex.setlist.Song

// Clé d'un élément : key(i, items[i]).
private class ItemKeyFunction(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i is outside the items list.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
