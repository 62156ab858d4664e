package com.synedex.ui.catalog

import com.synedex.catalog.TimbreItem

/**
 * One call for both states; the button label reads playing to tell which.
 */
private fun toggle(preview: PreviewPlayer, t: TimbreItem) = preview.toggle(t)
