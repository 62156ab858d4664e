package com.synedex.ui.midi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.synedex.ui.theme.OxeColors

/**
 * Each label is a single shared instance held in this object, so every caller gets the same
 * lambda.
 */
internal object ComposableSingletonsMidiLearnCardKt {
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "CANCELAR",
            color = OxeColors.onAccent
        )
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("LIMPAR", color = OxeColors.danger)
    }
}
