package com.synedex.ui.stage

import com.synedex.instrument.SoundFontPreset

/** Maps a list index to the content type of the preset at that index. */
class SoundPresetContentType(
    private val contentType: (SoundFontPreset) -> Any?,
    private val items: List<SoundFontPreset>,
) : (Int) -> Any? {

    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
