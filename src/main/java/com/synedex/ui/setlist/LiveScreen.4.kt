package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synedex.stage.Fader
import com.synedex.ui.stage.ToggleBox
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

/**
 * One mixer line, 52 dp tall. A null muted highlights the label in accent bold instead of drawing
 * a mute toggle.
 */
@Composable
private fun MixRow(
    label: String,
    volume: Float,
    muted: Boolean?,        // null = sin controles de mute, nombre resaltado
    meter: Float,
    onVolume: (Float) -> Unit,
    onMute: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(120.dp),
            color = if (muted == null) OxeColors.accent else OxeColors.text,
            fontWeight = if (muted == null) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The toggle needs both values. A null muted hides it even when onMute is given, and a
        // null onMute hides it but keeps the plain label.
        if (onMute != null && muted != null) {
            ToggleBox("M", muted, OxeColors.danger, onMute)
            Spacer(Modifier.width(6.dp))
        }
        // No valueRange is passed, so the Slider uses its default 0..1 and volume must already be
        // in that range.
        Slider(value = volume, onValueChange = onVolume, modifier = Modifier.weight(1f))
        // Fixed width keeps the slider from resizing as the label text changes length.
        Text(Fader.label(volume), modifier = Modifier.width(72.dp).padding(start = 6.dp), style = monoValue)
        // Vúmetro vertical: barra que sube proporcional al nivel.
        Box(
            modifier = Modifier.size(width = 10.dp, height = 36.dp).background(OxeColors.surfaceHigh),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Clamping keeps the bar inside its box. For example, 1.3 draws full and red, and -0.2
            // draws nothing.
            val level = meter.coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(level)
                    .background(
                        when {
                            // Highest threshold first. For example, 0.96 is danger, 0.8 is warn,
                            // and exactly 0.7 is ok.
                            level > 0.95f -> OxeColors.danger
                            level > 0.7f -> OxeColors.warn
                            else -> OxeColors.ok
                        }
                    )
            )
        }
    }
}

@Composable
private fun PanicButton(onPanic: () -> Unit) {
    Button(
        onClick = onPanic,
        modifier = Modifier.padding(start = 6.dp).height(44.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = OxeColors.danger,
            contentColor = Color.White,
        ),
    ) { Text("PANIC", fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
}
