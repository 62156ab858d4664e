package com.synedex.ui.setlist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.setlist.Song
import com.synedex.setlist.TrackStart
import com.synedex.stage.PadScene
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors

/** Monta a música a partir dos campos do editor, entrega em [onSave] e fecha o editor. */
private fun saveSong(
  onSave: (Song) -> Unit,
  integer: Int?,
  onDismiss: () -> Unit,
  name: MutableState<String>,
  length: MutableState<Long?>,
  bpm: MutableState<Int>,
  beats: MutableState<Int>,
  bars: MutableState<Int>,
  hasFloat: MutableState<Boolean>,
  floatValue: MutableState<Float>,
  textA: MutableState<String>,
  textB: MutableState<String>,
  textC: MutableState<String?>,
  start: MutableState<TrackStart>,
  secondFloat: MutableState<Float>,
) = onSave(
  Song(
    name.value.trim().take(60),
    length.value,
    bpm.value,
    beats.value,
    bars.value,
    if (hasFloat.value) floatValue.value else null,
    integer?.toFloat(),
    textA.value.trim().take(12),
    textB.value.trim().take(500),
    textC.value,
    start.value,
    secondFloat.value,
  ),
).also { onDismiss() }

/**
 * When song is null, song?.trackFile is null, so any new file differs and cleanupTrack always
 * runs.
 */
private fun onTrackFileChanged(newFile: String, song: Song?, model: SetlistViewModel, state: MutableState<String?>) {
  if (newFile != song?.trackFile) model.cleanupTrack(newFile) // arquivo diferente do salvo na música: libera
  // The field is cleared after every change, whether or not cleanup ran.
  state.value = null
}

private fun onTrackStartChanged(start: TrackStart, state: MutableState<TrackStart>) {
  state.value = start
}

/**
 * Order is fixed: onDismiss runs first, then the flag is set to false, then onDelete.
 */
private fun onDismissSongEditor(
  onDismiss: () -> Unit,
  onDelete: () -> Unit,
  state: MutableState<Boolean>,
) = onDismiss().also { state.value = false }.also { onDelete() }

@Composable
private fun Section(title: String) {
  Spacer(Modifier.height(10.dp))
  Text(title, style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
  Spacer(Modifier.height(4.dp))
}

/** Seletor de pad do banco (por índice) — opcional se [allowNone]. */
@Composable
private fun PadChooser(pads: List<PadScene>, selected: Int, allowNone: Boolean, exclude: Int = -1, onSelect: (Int) -> Unit) {
  // An empty list is shown as still loading, and no chips are drawn.
  if (pads.isEmpty()) {
    Text("Carregando os pads do banco...", color = OxeColors.textDim)
    return
  }
  // Every pad silent gives a warning instead of a row that would hold at most "Nenhum".
  if (pads.all { it.isEmpty }) {
    Text("Este banco nao tem pads com som. Crie os pads na aba PALCO.", color = OxeColors.warn)
    return
  }
  ChipRow {
    // Any negative selected index highlights "Nenhum", and choosing it reports -1, so -1 means no
    // pad.
    if (allowNone) Chip(selected < 0, "Nenhum", onClick = { onSelect(-1) })
    pads.forEachIndexed { i, p ->
      if (!p.isEmpty && i != exclude) Chip(i == selected, "${i + 1}  ${p.name.ifBlank { p.subtitle }}".take(28), onClick = { onSelect(i) })
    }
  }
}
