package com.synedex.ui.diagnostics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.synedex.diag.LogLine
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

/**
 * Renders the log line at the given index as one monospaced text row.
 */
private class SessionItemContent(private val items: List<LogLine>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = items[index]
        Text(
            text = line.display(),
            color = when (line.level) {
                'E' -> OxeColors.danger
                'W' -> OxeColors.warn
                else -> OxeColors.textDim
            },
            style = monoValue.copy(fontSize = 12.sp),
        )
    }
}
