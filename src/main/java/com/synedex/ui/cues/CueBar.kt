package com.synedex.ui.cues

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.synedex.ui.theme.OxeColors

private val nameLabelLambda: @Composable () -> Unit = {
    Text("Nome")
}

/**
 * RowScope receiver matches the Material3 button content slot.
 */
private val stopAudiosButtonLambda: @Composable RowScope.() -> Unit = {
    Text("PARAR AUDIOS")
}

private val gearButtonLambda: @Composable RowScope.() -> Unit = {
    Text("⚙")
}

private val okButtonLambda: @Composable RowScope.() -> Unit = {
    Text("OK")
}

private val closeButtonLambda: @Composable RowScope.() -> Unit = {
    Text("FECHAR")
}

private val padsTitleLambda: @Composable () -> Unit = {
    Text("Pads de audio")
}

/**
 * Only label given an explicit colour; the others use the ambient content colour.
 */
private val clearButtonLambda: @Composable RowScope.() -> Unit = {
    Text("LIMPAR", color = OxeColors.danger)
}
