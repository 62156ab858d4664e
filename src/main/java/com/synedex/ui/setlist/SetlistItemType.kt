package com.synedex.ui.setlist

import com.synedex.setlist.Song

class SetlistItemType(private val items: List<Song>) : (Int) -> Any? {
    /**
     * Always null, so every row shares one content type; items[index] still bounds-checks index.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
