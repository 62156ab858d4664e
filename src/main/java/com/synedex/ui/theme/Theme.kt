/*
 * Defines a fixed dark palette and a monospaced readout style. OxeTheme wraps composable content
 * in a Material 3 dark colour scheme built from that palette. Screens can then take colours from
 * MaterialTheme roles or read OxeColors directly.
 */
package com.synedex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** The app's colours: a dark stage look, the accent for what is selected. */
object OxeColors {
    val background = Color(0xFF101418)
    val surface = Color(0xFF1A2027)
    val surfaceHigh = Color(0xFF262E37)
    val outline = Color(0xFF3A4552)
    val text = Color(0xFFE8ECF0)
    val textDim = Color(0xFF98A4B0)
    val accent = Color(0xFFFF8A00)
    /**
     * Same value as background, so text drawn on the accent uses the page colour.
     */
    val onAccent = Color(0xFF101418)
    val danger = Color(0xFFE5484D)
    val warn = Color(0xFFF2C94C)
    val ok = Color(0xFF46C37B)
    val info = Color(0xFF4FA3F7)
}

/** Numbers and readouts: monospaced, so values don't jump as they change. */
val monoValue = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

@Composable
fun OxeTheme(content: @Composable () -> Unit) {
    // Maps the palette onto Material roles: the accent becomes primary, info becomes secondary,
    // and the dim text colour goes on surfaceVariant. warn and ok get no role here, so they are
    // read from OxeColors.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = OxeColors.accent,
            onPrimary = OxeColors.onAccent,
            secondary = OxeColors.info,
            error = OxeColors.danger,
            background = OxeColors.background,
            onBackground = OxeColors.text,
            surface = OxeColors.surface,
            onSurface = OxeColors.text,
            surfaceVariant = OxeColors.surfaceHigh,
            onSurfaceVariant = OxeColors.textDim,
            outline = OxeColors.outline,
        ),
        content = content,
    )
}
