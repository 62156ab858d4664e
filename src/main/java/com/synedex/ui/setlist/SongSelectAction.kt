package com.synedex.ui.setlist

// Sélectionne le titre d'indice i.
private class SongSelectAction(private val onSelect: (Int) -> Unit, private val i: Int) :
    Function0<Unit> {
    /**
     * Each instance captures its own i, so every row reports its own index.
     */
    override fun invoke() {
        onSelect(i)
    }
}
