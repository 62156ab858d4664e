package com.synedex.ui.stage

/** Maps a list index to the key of the item at that index. */
class SoundPresetKey<T, R>(
    private val key: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {

    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): R = key(items[index])
}
