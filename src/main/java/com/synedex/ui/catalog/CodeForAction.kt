package com.synedex.ui.catalog

import androidx.compose.runtime.MutableState
import com.synedex.catalog.TimbreItem

private fun codeFor(t: TimbreItem, codeFor: MutableState<TimbreItem?>) {
    // The parameter shares the function's name; this writes state and never recurses.
    codeFor.value = t
}
