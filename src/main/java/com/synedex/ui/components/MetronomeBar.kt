/*
 * Renders the metronome strip: a horizontally scrolling row of beat dots, BPM step and tap
 * buttons, start/stop and count-in buttons, and a meter button that opens a settings dialog. Apart
 * from the dialog flag and the recent tap times, it keeps no state of its own. Each change is sent
 * to onSettings as a copy of the given MetronomeSettings, and start, stop and count-in go out
 * through onRunning and onCountIn. The caller must pass the updated values back in for the bar to
 * show them.
 */
package com.synedex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.synedex.stage.Meter
import com.synedex.stage.MetronomeSettings
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import kotlin.math.roundToInt

/**
 * Fixed slot contents are kept as top-level values, so every recomposition passes the same lambda
 * instances.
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

/**
 * Barra do metronomo. Mostra as bolinhas do tempo, o BPM, start/stop, a contagem e o tap tempo.
 */
@Composable
fun MetronomeBar(
    settings: MetronomeSettings,
    running: Boolean,
    beat: Int,
    countingIn: Boolean,
    onSettings: (MetronomeSettings) -> Unit,
    onRunning: (Boolean) -> Unit,
    onCountIn: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both survive recomposition: showDialog controls whether the dialog is composed, and taps
    // holds recent tap times in milliseconds.
    var showDialog by remember { mutableStateOf(false) }
    val taps = remember { mutableStateListOf<Long>() }

    // Rola na horizontal quando a barra nao cabe na largura da tela.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("CLIQUE", style = monoValue, color = OxeColors.textDim)
        // Bolinhas do tempo: a do tempo atual acende, o tempo 1 com a cor de destaque.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One dot is drawn per beat of the meter, indexed from 0. A dot lights only while
            // running is true and beat equals its index. Beat 0 is larger and lights in the accent
            // colour, so with beat 2 in a four-beat meter only the third dot is lit, in the normal
            // text colour.
            repeat(settings.meter.beats) { i ->
                val lit = running && beat == i
                val color = when {
                    lit && i == 0 -> OxeColors.accent
                    lit -> OxeColors.text
                    else -> OxeColors.surfaceHigh
                }
                Box(
                    Modifier
                        .size(if (i == 0) 16.dp else 12.dp)
                        .clip(CircleShape)
                        .background(color)
                )
            }
        }
        // BPM: passo fino e tap tempo.
        OutlinedButton(
            onClick = { onSettings(settings.copy(bpm = settings.bpm - 1f)) },
            modifier = Modifier.height(44.dp),
            content = minusButtonLambda
        )
        // The BPM is shown rounded, so 120.4 reads 120. The buttons on either side add or subtract
        // exactly 1 from the stored value, giving 121.4 or 119.4.
        Text("${settings.bpm.roundToInt()} BPM", style = monoValue)
        OutlinedButton(
            onClick = { onSettings(settings.copy(bpm = settings.bpm + 1f)) },
            modifier = Modifier.height(44.dp),
            content = plusButtonLambda
        )
        // Each press appends the current time and drops the oldest entries, so at most six remain.
        // When MetronomeSettings.tapBpm returns a tempo for them, it is rounded to a whole BPM
        // before being sent. A null result changes nothing.
        OutlinedButton(
            onClick = {
                taps += System.currentTimeMillis()
                while (taps.size > 6) taps.removeAt(0)
                MetronomeSettings.tapBpm(taps)?.let { bpm ->
                    onSettings(settings.copy(bpm = bpm.roundToInt().toFloat()))
                }
            },
            modifier = Modifier.height(44.dp),
            content = tapButtonLambda
        )
        // Stopped sends true, running sends false, and a press during the count-in sends true.
        // Only running outside a count-in gets the accent colours and the stop label.
        Button(
            onClick = { onRunning(!running || countingIn) },
            modifier = Modifier.height(44.dp),
            colors = if (running && !countingIn)
                ButtonDefaults.buttonColors(
                    containerColor = OxeColors.accent,
                    contentColor = OxeColors.onAccent
                )
            else ButtonDefaults.buttonColors()
        ) { Text(if (running && !countingIn) "■ PARAR" else "▶ CLIQUE") }
        OutlinedButton(onClick = onCountIn, modifier = Modifier.height(44.dp)) {
            Text(if (countingIn) "CONTANDO..." else "CONTAR ${settings.countInBars}")
        }
        TextButton(onClick = { showDialog = true }) { Text("${settings.meter.label} ⚙") }
    }

    if (showDialog) {
        MetronomeDialog(settings, onSettings, onDismiss = { showDialog = false })
    }
}

/**
 * Each control sends a copy of the settings with one field changed. The dialog therefore shows a
 * new value only after the caller passes the updated settings back.
 */
@Composable
private fun MetronomeDialog(
    settings: MetronomeSettings,
    onSettings: (MetronomeSettings) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonLambda) },
        title = titleLambda,
        text = {
            Column {
                Text("Andamento: ${settings.bpm.roundToInt()} BPM", color = OxeColors.textDim)
                // The slider covers 30 to 300 and rounds each position to a whole BPM before
                // sending it, so 97.6 becomes 98.
                Slider(
                    value = settings.bpm,
                    onValueChange = { onSettings(settings.copy(bpm = it.roundToInt().toFloat())) },
                    valueRange = 30f..300f
                )
                Text("Compasso", color = OxeColors.textDim)
                ChipRow {
                    Meter.entries.forEach { m ->
                        Chip(settings.meter == m, m.label) { onSettings(settings.copy(meter = m)) }
                    }
                }
                Text(
                    "6/8: um clique por colcheia, acento no 1 e no 4.",
                    color = OxeColors.textDim,
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
                )
                // The slider below uses the default 0 to 1 range and stores its raw value without
                // rounding; 0.754 is shown as 75%.
                Text(
                    "Volume do clique: ${(settings.level * 100).roundToInt()}%",
                    color = OxeColors.textDim
                )
                Slider(
                    value = settings.level,
                    onValueChange = { onSettings(settings.copy(level = it)) }
                )
                Text("Contagem antes de comecar", color = OxeColors.textDim)
                ChipRow {
                    // Only one or two count-in bars are offered, and the label takes a plural s
                    // for two.
                    listOf(1, 2).forEach { n ->
                        Chip(settings.countInBars == n, "$n compasso${if (n > 1) "s" else ""}") {
                            onSettings(settings.copy(countInBars = n))
                        }
                    }
                }
                Text(
                    "O andamento muda sozinho ao abrir uma musica da setlist que tenha BPM. " +
                        "O clique sai junto com o som (volume master); o botao do controlador e " +
                        "configurado no MIDI Learn.",
                    color = OxeColors.textDim,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
            }
        }
    )
}
