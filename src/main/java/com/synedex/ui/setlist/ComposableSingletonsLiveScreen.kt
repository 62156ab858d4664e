package com.synedex.ui.setlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each value is built once, on first use of the object, so recompositions get the same lambda
 * instance.
 */
internal object ComposableSingletonsLiveScreen {
    val lambda_8: @Composable RowScope.() -> Unit = {
        Text(text = "SAIR")
    }

    val lambda_9: @Composable RowScope.() -> Unit = {
        Text(text = "TRAVAR")
    }

    val lambda_10: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u25C0  ANTERIOR",
            fontSize = 18.sp,
            fontWeight = FontWeight.Companion.Bold,
        )
    }

    val lambda_11: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    /**
     * These step labels repeat lambda_24 to lambda_27 of the setlist screen; editing one set
     * leaves the other unchanged.
     */
    val lambda_12: @Composable RowScope.() -> Unit = {
        Text(text = "-OIT")
    }

    val lambda_13: @Composable RowScope.() -> Unit = {
        Text(text = "-1")
    }

    val lambda_14: @Composable RowScope.() -> Unit = {
        Text(text = "+1")
    }

    val lambda_15: @Composable RowScope.() -> Unit = {
        Text(text = "+OIT")
    }

    val lambda_16: @Composable RowScope.() -> Unit = {
        Text(
            text = "PANIC",
            fontWeight = FontWeight.Companion.Bold,
        )
    }

    val lambda_17: @Composable RowScope.() -> Unit = {
        Text(text = "\u25A0 PARAR")
    }
}
