package com.synedex.ui.setlist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.synedex.setlist.Song
import com.synedex.setlist.TrackController
import com.synedex.setlist.TrackStart
import com.synedex.stage.BankSummary
import com.synedex.stage.Fader
import com.synedex.stage.PadScene
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import kotlin.math.round

/**
 * All editor state is owned by the caller through the MutableState arguments, and this body only
 * reads and writes them. Saving goes through confirmSongEdit, never straight to onSave.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun songEditorDialogContent(
    song: Song?,
    onDismiss: () -> Unit,
    onSave: (Int?) -> Unit,
    model: SetlistViewModel,
    name: MutableState<String>,
    bankId: MutableState<Long?>,
    pads: MutableState<List<PadScene>>,
    padIndex: MutableState<Int>,
    bpm: MutableState<String>,
    secondaryPadIndex: MutableState<Int>,
    transpose: MutableState<Int>,
    masterAdjust: MutableState<Boolean>,
    volume: MutableState<Float>,
    key: MutableState<String>,
    notes: MutableState<String>,
    audioPath: MutableState<String?>,
    trackStart: MutableState<TrackStart>,
    playbackDb: MutableState<Float>,
    banks: List<BankSummary>,
    bpmOverride: Int?,
    onDelete: (() -> Unit)?,
    showDeleteConfirm: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    conversionError: MutableState<String?>,
    conversionProgress: State<Float?>,
    onFinish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OxeColors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (song == null) "Nova musica" else "Editar musica",
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f),
            )
            // The button only raises the confirmation flag; the actual deletion is left to whoever
            // reads showDeleteConfirm.
            if (onDelete != null) TextButton({ showDeleteConfirm.value = true }) { Text("Excluir", color = OxeColors.danger) }
            TextButton(onDismiss) { Text("Cancelar") }
            // Saving needs a non-blank name, a selected bank, and a pad at padIndex that exists
            // and is not empty. An index past the end of pads counts as no pad.
            val canSave = name.value.isNotBlank() && bankId.value != null &&
                pads.value.getOrNull(padIndex.value).let { it != null && !it.isEmpty } &&
                // BPM em branco e permitido; se digitou algo invalido, bloqueia
                (bpm.value.isBlank() || bpmOverride != null)
            Button({
                confirmSongEdit(
                    onSave, bpmOverride, onFinish, name, bankId, padIndex, secondaryPadIndex,
                    transpose, masterAdjust, volume, key, notes, audioPath, trackStart, playbackDb,
                )
            }, enabled = canSave, modifier = Modifier.height(48.dp)) { Text("SALVAR", fontWeight = FontWeight.Bold) }
        }
        // Only this inner column scrolls, so the title row with SALVAR stays visible on long
        // forms.
        Column(
            Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // take(60) also truncates pasted text, so the name never exceeds 60 characters.
            OutlinedTextField(
                name.value, { name.value = it.take(60) },
                label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Section("BANCO")
            ChipRow {
                banks.forEach { b ->
                    Chip(bankId.value == b.id, b.name) { bankId.value = b.id }
                }
            }
            Section("SOM PRINCIPAL (toca ao abrir a musica)")
            PadChooser(pads.value, padIndex.value, false) { padIndex.value = it }
            Section("SOM SECUNDARIO (solo, refrao... um toque no modo ao vivo)")
            PadChooser(
                pads.value,
                secondaryPadIndex.value,
                true,
                padIndex.value,
            ) { secondaryPadIndex.value = it }
            // layer/split/teclado/mixer/efeitos ficam nos pads (aba PALCO), nao na musica
            Text(
                "Layer, split, zonas do teclado, mixer e efeitos ficam nos pads (aba PALCO).",
                color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
            )
            Section("TRANSPOSICAO DA MUSICA")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton({
                    // Each step is clamped to -24..24, so at -20 the "--" button lands on -24, not
                    // -32.
                    transpose.value = (transpose.value - 12).coerceAtLeast(-24)
                }) { Text("--") }
                OutlinedButton({
                    transpose.value = (transpose.value - 1).coerceAtLeast(-24)
                }) { Text("-") }
                Text(Song.transposeLabel(transpose.value), Modifier.width(72.dp).padding(horizontal = 8.dp), style = monoValue)
                OutlinedButton({
                    transpose.value = (transpose.value + 1).coerceAtMost(24)
                }) { Text("+") }
                OutlinedButton({
                    transpose.value = (transpose.value + 12).coerceAtMost(24)
                }) { Text("++") }
                if (transpose.value != 0) {
                    TextButton({ transpose.value = 0 }) { Text("Zerar", color = OxeColors.accent) }
                }
            }
            Section("VOLUME")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ajustar o master ao abrir a musica", modifier = Modifier.weight(1f), color = OxeColors.textDim)
                Switch(checked = masterAdjust.value, onCheckedChange = { masterAdjust.value = it })
            }
            // The volume slider appears only while masterAdjust is on, but the stored volume keeps
            // its value when the switch is turned off.
            if (masterAdjust.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // No valueRange is given, so the slider uses the Material default of 0..1.
                    Slider(
                        value = volume.value, onValueChange = { volume.value = it },
                        modifier = Modifier.weight(1f),
                    )
                    Text(Fader.label(volume.value), Modifier.width(80.dp).padding(start = 8.dp), style = monoValue)
                }
            }
            Section("ANDAMENTO E TOM")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = bpm.value,
                    onValueChange = { bpm.value = it.filter(Char::isDigit).take(3) },
                    label = { Text("BPM") }, singleLine = true,
                    isError = bpm.value.isNotBlank() && bpmOverride == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // The key is free text capped at 12 characters and is not checked against any
                // list.
                OutlinedTextField(key.value, { key.value = it.take(12) }, label = { Text("Tom original") }, singleLine = true, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(6.dp))
            Section("PLAYBACK (AUDIO DE FUNDO)")
            Text(
                "Base, VS ou guia da musica: WAV, FLAC, MP3, M4A ou OGG (convertidos para WAV). Toca no modo ao vivo.",
                color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val path = audioPath.value
                // The extension is dropped from the shown name, and the length comes from the
                // model for that same path.
                Text(
                    if (path == null) "Sem playback" else
                        "${path.substringBeforeLast('.')} (${TrackController.clock(model.trackDurationMs(path))})",
                    modifier = Modifier.weight(1f),
                )
                // A non-null conversionProgress means a conversion is running, and picking another
                // file is blocked until it clears to null.
                OutlinedButton({ launcher.launch(arrayOf("audio/*")) }, enabled = conversionProgress.value == null) {
                    Text(if (path == null) "ESCOLHER AUDIO" else "TROCAR")
                }
                if (path != null) TextButton({ saveAudioPath(path, song, model, audioPath) }) { Text("Remover", color = OxeColors.danger) }
            }
            conversionProgress.value?.let { p ->
                Text("Convertendo... ${(p * 100).toInt()}%", color = OxeColors.accent)
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
            }
            conversionError.value?.let { Text(it, color = OxeColors.danger) }
            // Start mode and playback volume are shown only when a track is set. Their values stay
            // in state after the track is removed.
            if (audioPath.value != null) {
                Text("Inicio", color = OxeColors.textDim)
                ChipRow {
                    TrackStart.entries.forEach { s ->
                        Chip(trackStart.value == s, s.label) { selectTrackStart(s, trackStart) }
                    }
                }
                // "%+.0f" always prints a sign, for example "+3 dB" or "-12 dB".
                Text("Volume do playback: ${"%+.0f".format(playbackDb.value)} dB", color = OxeColors.textDim)
                Slider(
                    value = playbackDb.value,
                    onValueChange = { playbackDb.value = round(it) },
                    valueRange = -30f..6f,
                )
                Text(
                    "Saida: caixa (saida principal). Fone separado: pendencia das proximas versoes.",
                    color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                notes.value, { notes.value = it.take(500) },
                label = { Text("Observacoes") }, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
