/*
 * Shows the loaded cue pads as a scrolling row of tappable labels, plus an editor dialog for
 * assigning audio to pads and setting each pad's name, mode, level and output. Both composables
 * read the pads, busy and message flows from CueViewModel. Every edit is sent to the model as a
 * copy of the pad with one field changed, so the display follows the model's next emission. Which
 * pads are playing comes from the cueActive bit mask in the stage snapshot. The editor remembers
 * which pad opened the file picker, so the chosen file is imported into that pad.
 */
package com.synedex.ui.cues

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.cues.CueMode
import com.synedex.cues.CueOutput
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import kotlin.math.roundToInt

/**
 * Fixed slot contents are kept as top-level values, so recompositions reuse the same lambda
 * instances.
 */
private val nameLabelLambda: @Composable () -> Unit = {
    Text("Nome")
}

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

private val clearButtonLambda: @Composable RowScope.() -> Unit = {
    Text("LIMPAR", color = OxeColors.danger)
}

/**
 * Cue (jingle/SFX/voice) pad bar.
 *
 * Shows the loaded pads; tap one to fire it. The ⚙ button opens the
 * editor: pick an audio file for each pad (converted to WAV on import), give
 * it a name, a mode, a level in dB, and the output it plays from.
 */
@Composable
fun CueBar(
  modifier: Modifier = Modifier,
  model: CueViewModel = viewModel(),
) {
  // These are collected with the lifecycle, so the flows are read only while the UI is at least
  // started.
  val pads by model.pads.collectAsStateWithLifecycle()
  val snap by model.snapshot.collectAsStateWithLifecycle()
  val message by model.message.collectAsStateWithLifecycle()
  var editing by remember { mutableStateOf(false) }
  val scroll = rememberScrollState()

  Row(
    modifier = modifier.horizontalScroll(scroll),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("AUDIOS", color = OxeColors.textDim, style = monoValue)
    // Empty pads are skipped, but i is still the pad's slot in the list, so labels and trigger
    // calls keep the model's numbering. With only the first and third pads loaded, the row shows 1
    // and 3.
    pads.forEachIndexed { i, pad ->
      if (pad.isEmpty) return@forEachIndexed
      // Bit i of cueActive marks pad i as playing. Infix and binds tighter than !=, so a mask of 5
      // (binary 101) lights the pads at indexes 0 and 2.
      val playing = snap.cueActive and (1 shl i) != 0
      // The number and name are cut to 18 characters before the loop marker is added, so a loop
      // pad's label can reach 20.
      Text(
        text = "${i + 1} ${pad.name}".take(18) +
          if (pad.mode == CueMode.Loop) " ↻" else "",
        modifier = Modifier
          .clip(RoundedCornerShape(8.dp))
          .background(if (playing) OxeColors.accent else OxeColors.surfaceHigh)
          .clickable { model.trigger(i) }
          .padding(horizontal = 12.dp, vertical = 12.dp),
        color = if (playing) OxeColors.onAccent else OxeColors.text,
        maxLines = 1,
      )
    }
    // The stop button appears once any pad holds audio. With all pads empty, a hint pointing to
    // the editor is shown instead.
    if (pads.any { !it.isEmpty }) {
      OutlinedButton(
        onClick = model::stopAll,
        modifier = Modifier.height(44.dp),
        content = stopAudiosButtonLambda,
      )
    } else {
      Text(
        "nenhum (toque em ⚙ para colocar vinhetas e efeitos)",
        color = OxeColors.textDim,
      )
    }
    TextButton(onClick = { editing = true }, content = gearButtonLambda)
  }

  if (editing) CueEditorDialog(model) { editing = false }

  // A non-null message is shown in a dialog. Both closing paths call dismissMessage, and the
  // dialog stays until the flow returns null.
  message?.let { msg ->
    AlertDialog(
      onDismissRequest = model::dismissMessage,
      confirmButton = {
        TextButton(onClick = model::dismissMessage, content = okButtonLambda)
      },
      title = null,
      text = { Text(msg) },
    )
  }
}

/**
 * Lists every pad, empty or not, with a button to pick an audio file. Loaded pads also get a clear
 * button and the name, mode, level and output controls.
 */
@Composable
private fun CueEditorDialog(model: CueViewModel, onDismiss: () -> Unit) {
  val pads by model.pads.collectAsStateWithLifecycle()
  val busy by model.busy.collectAsStateWithLifecycle()
  // This is the pad the picker was opened for; -1 means none has been chosen yet.
  var pendingPad by remember { mutableStateOf(-1) }

  // The picker result arrives after the launch, so the target pad is read from pendingPad. A
  // cancelled pick (null uri) or no recorded pad imports nothing.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    val pad = pendingPad
    if (uri != null && pad >= 0) model.importFile(pad, uri)
  }

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss, content = closeButtonLambda) },
    title = padsTitleLambda,
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
      ) {
        Text(
          "Vinhetas, efeitos e frases em WAV, FLAC, MP3, M4A ou OGG " +
            "(convertidos para WAV ao importar). Um toque no pad (tela " +
            "ou controlador, no MIDI Learn) toca o audio.",
          color = OxeColors.textDim,
          style = MaterialTheme.typography.bodySmall,
        )
        if (busy) {
          Text("Importando...", color = OxeColors.accent)
        }
        pads.forEachIndexed { i, pad ->
          HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
          )
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
              "PAD ${i + 1}",
              modifier = Modifier.weight(1f),
              color = OxeColors.accent,
              style = monoValue,
            )
            // Records which pad asked for the file before launching the picker for audio types.
            // The button is disabled while busy is true.
            OutlinedButton(
              onClick = {
                pendingPad = i
                picker.launch(arrayOf("audio/*"))
              },
              enabled = !busy,
            ) { Text(if (pad.isEmpty) "ESCOLHER AUDIO" else "TROCAR") }
            if (!pad.isEmpty) {
              TextButton(onClick = { model.clearPad(i) }, content = clearButtonLambda)
            }
          }
          if (!pad.isEmpty) {
            // The text is local state, reset whenever the pad's stored name or index changes. Each
            // edit is cut to 24 characters and saved at once, so pasting a 30-character name keeps
            // its first 24.
            var name by remember(pad.name, i) { mutableStateOf(pad.name) }
            OutlinedTextField(
              value = name,
              onValueChange = {
                name = it.take(24)
                model.setPad(i, pad.copy(name = name))
              },
              modifier = Modifier.fillMaxWidth(),
              label = nameLabelLambda,
              singleLine = true,
            )
            Text(
              "Arquivo: ${pad.file}",
              color = OxeColors.textDim,
              style = MaterialTheme.typography.bodySmall,
            )
            // Mode
            ChipRow {
              CueMode.entries.forEach { m ->
                Chip(
                  selected = pad.mode == m,
                  label = m.label,
                  onClick = { model.setPad(i, pad.copy(mode = m)) },
                )
              }
            }
            // Level
            var level by remember(pad.levelDb, i) { mutableStateOf(pad.levelDb) }
            // level holds the slider position locally and is reset from the stored levelDb. The
            // format always shows a sign, so 3 reads +3 dB and -12 reads -12 dB.
            Text(
              "Volume: ${"%+.0f".format(level)} dB",
              color = OxeColors.textDim,
            )
            // Dragging rounds to whole dB within -30 to 6 and only updates the label. The value is
            // saved through setPad once the drag ends, rather than on every step.
            Slider(
              value = level,
              onValueChange = { level = it.roundToInt().toFloat() },
              valueRange = -30f..6f,
              onValueChangeFinished = {
                model.setPad(i, pad.copy(levelDb = level))
              },
            )
            // Output
            Text("Saida", color = OxeColors.textDim)
            ChipRow {
              // Choosing a chip saves a copy of the pad with that output, as the mode chips above
              // do with the mode.
              CueOutput.entries.forEach { o ->
                Chip(
                  selected = pad.output == o,
                  label = o.label,
                  onClick = { model.setPad(i, pad.copy(output = o)) },
                )
              }
            }
          }
        }
        Text(
          "Saida \"Fone\": funciona com o modo do fone ligado na aba AUDIO " +
            "(interface de 4 saidas ou dividido L/R). Desligado, o pad toca na caixa.",
          modifier = Modifier.padding(top = 8.dp),
          color = OxeColors.textDim,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    },
  )
}
