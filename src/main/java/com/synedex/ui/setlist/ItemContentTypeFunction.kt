package com.synedex.ui.setlist

import com.synedex.setlist.Song

// Type de contenu : toujours `null` (toutes les lignes partagent le même type), mais `items[i]`
// est tout de même évalué.
private class ItemContentTypeFunction(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The value is discarded; this read only matters when i is out of range.
        items[i]
        return null
    }
}
