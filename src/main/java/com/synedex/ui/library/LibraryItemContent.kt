package com.synedex.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.synedex.instrument.LibraryItem

private class LibraryItemContent(
    private val items: List<Any?>,
    private val viewModel: LibraryViewModel,
    private val categoryFor: MutableState<LibraryItem?>,
    private val envelopeFor: MutableState<LibraryItem?>,
    private val deleteFor: MutableState<LibraryItem?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the list holds anything other than LibraryItem.
        val item = items[index] as LibraryItem
        // Callbacks are remembered per item, so they are recreated only when the item changes. The
        // other three record the item in their state holders.
        LibraryRow(
            item = item,
            onToggleFavorite = remember(viewModel, item) { { viewModel.toggleFavorite(item) } },
            onChangeCategory = remember(item) { { categoryFor.value = item } },
            onExportEnvelope = remember(item) { { envelopeFor.value = item } },
            onDelete = remember(item) { { deleteFor.value = item } },
        )
    }
}
