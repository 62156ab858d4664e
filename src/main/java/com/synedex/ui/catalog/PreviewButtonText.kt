package com.synedex.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.synedex.catalog.TimbreItem

@Composable
private fun RowScope.PreviewButtonText(preview: PreviewPlayer, t: TimbreItem) {
    // Stop label only when this item's id equals the playing id.
    Text(if (preview.playing == t.id) "■ PARAR PREVIA" else "▶ PREVIA")
}
