package com.synedex.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals, so each lambda is created once and the same instance is reused by every
 * composition.
 */
private val titleLambda: @Composable () -> Unit = {
    Text("Metronomo")
}

private val minusButtonLambda: @Composable RowScope.() -> Unit = {
    Text("-")
}

private val plusButtonLambda: @Composable RowScope.() -> Unit = {
    Text("+")
}

private val tapButtonLambda: @Composable RowScope.() -> Unit = {
    Text("TAP")
}

private val closeButtonLambda: @Composable RowScope.() -> Unit = {
    Text("FECHAR")
}
