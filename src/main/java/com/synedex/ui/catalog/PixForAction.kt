package com.synedex.ui.catalog

import androidx.compose.runtime.MutableState
import com.synedex.catalog.TimbreItem

/**
 * The parameter shares the function's name; the body writes that state.
 */
private fun pixFor(t: TimbreItem, pixFor: MutableState<TimbreItem?>) {
    pixFor.value = t
}
