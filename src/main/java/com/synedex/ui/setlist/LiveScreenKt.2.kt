package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.synedex.setlist.TrackController
import com.synedex.setlist.TrackStart
import com.synedex.setlist.TrackState
import com.synedex.ui.theme.MonoValue
import com.synedex.ui.theme.OxeColors

@Composable
private fun PlaybackRow(
    state: TrackState,
    playing: Boolean,
    armed: Boolean,
    elapsedMs: Long,
    onPlay: () -> Unit,
    onStop: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(OxeColors.surface).padding(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("PLAYBACK", color = OxeColors.textDim, style = MonoValue)
            Text(state.name, modifier = Modifier.weight(1f), maxLines = 1)
            val time = remember { TrackController.Companion::clock }
            // A missing file outranks the armed state, and a stopped track shows 0 rather than its
            // last elapsed time.
            val label = when {
                state.missing ->
                    "arquivo nao encontrado"
                armed ->
                    "aguardando a contagem..."
                else ->
                    "${time(if (playing) elapsedMs else 0)} / ${time(state.durationMs)}"
            }
            val color = when {
                state.missing -> OxeColors.danger
                playing -> OxeColors.accent
                else -> OxeColors.textDim
            }
            Text(label, color = color, style = MonoValue)
            // An armed count-in counts as running, so STOP replaces PLAY until it ends.
            if (!playing && !armed) {
                // Play stays disabled while the track's file is missing.
                Button(onClick = onPlay, modifier = Modifier.height(48.dp), enabled = !state.missing) {
                    Text(if (state.start == TrackStart.CountIn) "\u25b6 CONTAR + PLAY" else "\u25b6 PLAY")
                }
            } else {
                Button(onClick = onStop, modifier = Modifier.height(48.dp)) { Text("\u25a0 STOP") }
            }
        }
        // The bar is hidden when the duration is zero or negative, so the fraction below never
        // divides by zero.
        if (state.durationMs > 0) {
            // Playing 90000 of 180000 ms gives 0.5. Elapsed past the duration clamps to 1, and a
            // stopped track shows 0.
            val fraction =
                if (playing) (elapsedMs.toFloat() / state.durationMs).coerceIn(0f, 1f).toFloat() else 0f
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
    }
}
