/*
 * Builds the full-screen editor for one stage part, covering its instrument preset, mix and EQ,
 * compressor, effect sends, key range, transposition and input source. Controls never change the
 * PartConfig they are given. They pass a transform of the current config to
 * StageViewModel.updatePart, or call setPartSound or removePart, so a change shows only when the
 * dialog is recomposed with a new config. The dialog owns the selected tab and a peak-held
 * gain-reduction value fed from the view model's snapshot flow. Slider values pass through helper
 * mappings that snap or quantize them, and the chorus and compressor preset enums light their
 * chips only on exact matches.
 */
package com.synedex.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.Fader
import com.synedex.stage.NoteNames
import com.synedex.stage.PartConfig
import com.synedex.stage.StageController
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Range for the mid band's width; posToQ and qToPos map a 0..1 slider position onto it.
 */
private const val Q_MIN = 0.30f
private const val Q_MAX = 4.0f
private const val MID_MIN = 200f
private const val MID_MAX = 5000f
/**
 * DEFAULT_Q is both the Q that ZERAR EQ restores and the value posToQ snaps to.
 */
private const val DEFAULT_Q = 0.9f
/**
 * Mix the chorus gets when its switch is turned on.
 */
private const val CHORUS_DEFAULT_MIX = 0.5f

/**
 * Opens the editor for part index part. The tab starts on MIX / EQ (1) when the part already has a
 * sound and on SOM (0) otherwise. remember has no key, so later changes to config.hasSound do not
 * move the tab.
 */
@Composable
fun PartEditorDialog(
    vm: StageViewModel, padName: String, part: Int,
    config: PartConfig, onDismiss: () -> Unit,
) {
    val selectedTab = remember { mutableIntStateOf(if (config.hasSound) 1 else 0) }
    val snapState = vm.snapshot.collectAsStateWithLifecycle()
    // Holds the peak-held reduction shown by the compressor meter, starting at 0. It lives here,
    // above the content, so it survives tab switches.
    val reductionState = remember { mutableFloatStateOf(0f) }
    val currentSnap = snapState.value
    // Keyed on the snapshot value, so the effect reruns once for each new snapshot. part must be a
    // valid index into partReductionDb.
    LaunchedEffect(currentSnap) {
        val snap = snapState.value
        val live = snap.partReductionDb[part].toFloat()
        // peak hold: the shown reduction decays by 15% per snapshot unless the live value is higher
        val kept = reductionState.value * 0.85f
        // Example: shown 6.0 dB and live 2.0 dB give kept 5.1, so the meter shows 5.1. A live 7.0
        // dB replaces it at once.
        reductionState.value = max(live, kept)
    }
    // usePlatformDefaultWidth = false lets the content's fillMaxSize cover the window instead of
    // the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        PartEditorContent(
            model = vm, label = padName, i = part, config = config,
            onClose = onDismiss, tab = selectedTab, reduction = reductionState,
        )
    }
}

// The editor dialog's content: the title and summary, the remove and close buttons,
// the tab row and the selected tab's body.
@Composable
private fun PartEditorContent(
    model: StageViewModel,
    i: Int,
    config: PartConfig,
    onClose: () -> Unit,
    label: String,
    tab: MutableIntState, // aba atual (0=Som, 1=Mix, 2=FX, outras=Teclado)
    reduction: MutableFloatState,
) {
    // Painel ocupa o espaco inteiro do Dialog.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OxeColors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Cabecalho
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The channel is shown 1-based, so part 0 reads as canal 1. A blank label falls
                // back to Pad.
                Text(
                    text = "${label.ifBlank { "Pad" }} - canal ${i + 1}",
                    style = MaterialTheme.typography.titleLarge,
                )
                // The !! requires soundFont to be non-null whenever hasSound is true.
                Text(
                    text = if (config.hasSound) {
                        "${model.displayName(config.soundFont!!)} - ${config.summary}"
                    } else {
                        "Sem instrumento"
                    },
                    color = OxeColors.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (config.hasSound) {
                // Shown only for a part with a sound. The part is removed first and the dialog is
                // closed afterwards.
                TextButton(onClick = { model.removePart(i); onClose() }) { Text("REMOVER", color = OxeColors.danger) }
            }
            Button(onClick = onClose, modifier = Modifier.height(48.dp)) { Text("PRONTO") }
        }

        // selectedTabIndex must be one of the four indices that PartEditorTabs emits.
        TabRow(
            selectedTabIndex = tab.intValue,
            containerColor = OxeColors.background,
            contentColor = OxeColors.accent,
        ) {
            PartEditorTabs(config, tab)
        }

        Spacer(Modifier.height(8.dp))

        // Any index other than 0, 1 or 2 shows the keyboard tab.
        when (tab.intValue) {
            0 -> SoundTab(model, i, config) { tab.intValue = 1 } // vai pra aba Mix
            // The tab gets the reduction value read at this recomposition, not the state holder.
            1 -> MixTab(config, reduction.floatValue) { transform -> model.updatePart(i, transform) }
            // The mix, effects and keyboard tabs hand a transform of the current config to
            // updatePart for this part instead of building a config themselves.
            2 -> EffectsTab(config) { transform -> model.updatePart(i, transform) }
            else -> KeyboardTab(config, model::lastNote) { transform -> model.updatePart(i, transform) }
        }
    }
}

// Tab row content of the part editor dialog; the sound tabs are only enabled when the part has a sound.
@Composable
private fun PartEditorTabs(config: PartConfig, state: MutableIntState) {
    // Each tab's index in state must match its position here. SOM, index 0, has no enabled
    // flag, so a part without a sound still has one selectable tab.
    Tab(selected = state.intValue == 0, onClick = { state.intValue = 0 }, modifier = Modifier.height(48.dp), text = { Text("SOM", fontSize = 13.sp) })
    Tab(selected = state.intValue == 1, onClick = { state.intValue = 1 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("MIX / EQ", fontSize = 13.sp) })
    Tab(selected = state.intValue == 2, onClick = { state.intValue = 2 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("EFEITOS", fontSize = 13.sp) })
    Tab(selected = state.intValue == 3, onClick = { state.intValue = 3 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("TECLADO", fontSize = 13.sp) })
}

// Sound tab of the part editor: collects the sound sources, presets and file statuses,
// lets the user pick an instrument and filter the presets, and lists the matching presets.
@Composable
private fun SoundTab(model: StageViewModel, part: Int, config: PartConfig, onChosen: () -> Unit) {
    // All three flows are collected here, so the tab recomposes when the library, a file's preset
    // list or a load status changes.
    val sources by model.sources.collectAsStateWithLifecycle()
    val presets by model.presets.collectAsStateWithLifecycle()
    val fileStatus by model.fileStatus.collectAsStateWithLifecycle()

    // remember has no key, so the initial file is computed once, from the part's own sound font or
    // else the first source. If sources is empty at that moment, selectedFile stays null after
    // sources arrive, until a chip is tapped.
    var selectedFile by remember {
        mutableStateOf(config.soundFont ?: sources.firstOrNull()?.key)
    }
    var search by remember { mutableStateOf("") }

    // Load the presets of the chosen file if they are not known yet
    LaunchedEffect(selectedFile) {
        val f = selectedFile
        // The effect reads presets as they were when selectedFile changed. A file already present
        // in presets, even with an empty list, is not preloaded again.
        if (f != null && presets[f] == null) model.preload(f)
    }

    if (sources.isEmpty()) {
        Text(
            "A biblioteca esta vazia. Importe um SoundFont (SF2) ou uma pasta de WAVs na aba SONS.",
            color = OxeColors.warn,
        )
        // With no sources there is nothing to pick, so the chips, the status and the preset list
        // are skipped.
        return
    }

    Text("Instrumento (SF2 ou WAV)", color = OxeColors.textDim)
    ChipRow {
        sources.forEach { src ->
            Chip(
                selected = src.key == selectedFile,
                label = src.label,
                onClick = { selectedFile = src.key },
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // With no file selected, the tab stops after the chips.
    val file = selectedFile ?: return
    // A file with no status entry shows nothing here. Loading shows a spinner and a failure shows
    // its message, and the search field and preset list below are drawn in every case.
    when (val st = fileStatus[file]) {
        StageController.FileStatus.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.width(24.dp).height(24.dp))
            Text("  Carregando ${model.displayName(file)}...")
        }
        is StageController.FileStatus.Failed -> Text("Falha: ${st.message}", color = OxeColors.danger)
        null -> Unit
    }

    // A file whose presets are not loaded yet gives an empty list, so the LazyColumn simply shows
    // no rows.
    val list = presets[file].orEmpty()
    OutlinedTextField(
        value = search,
        onValueChange = { search = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar preset") },
        singleLine = true,
    )
    Spacer(Modifier.height(6.dp))
    // Matching is a case-insensitive substring test on the trimmed query. A blank query, including
    // one of only spaces, lists every preset. Example: " pia " matches a preset named Grand Piano.
    val filtered = if (search.isBlank()) list else list.filter { it.name.contains(search.trim(), ignoreCase = true) }
    LazyColumn(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The key joins bank and program, for example 0:1. LazyColumn needs unique keys, so each
        // bank and program pair must appear only once in a file's list.
        items(filtered, key = { "${it.bank}:${it.program}" }) { preset ->
            // A preset is selected when the part uses this sound font, bank and program.
            val selected = config.soundFont == file &&
                config.bank == preset.bank &&
                config.program == preset.program
            val onClick: () -> Unit = remember(model, part, file, preset, config, onChosen) {
                // The click action is remembered, so a row reuses it until model, part, file,
                // preset, config or onChosen changes.
                { selectPreset(model, part, file, preset, config, onChosen) }
            }
            PresetRow(preset, selected, onClick)
        }
    }
}

/**
 * Draws one 48 dp row per preset: the preset label in the mono style, then its name cut to one
 * line. A selected row switches to the accent background, onAccent text and a bold name.
 */
@Composable
internal fun PresetRow(preset: SoundFontPreset, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) OxeColors.accent else OxeColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = preset.label,
            color = if (selected) OxeColors.onAccent else OxeColors.textDim,
            style = monoValue
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = preset.name,
            color = if (selected) OxeColors.onAccent else OxeColors.text,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Applies the preset to the part; calls [onChosen] only if the part had no sound before. */
private fun selectPreset(
    vm: StageViewModel,
    part: Int,
    file: String,
    preset: SoundFontPreset,
    config: PartConfig,
    onChosen: () -> Unit,
) {
    // config is the value captured when the row's click lambda was remembered. Because config is
    // one of that lambda's keys, it is the config of the latest composition.
    vm.setPartSound(part, file, preset)
    if (!config.hasSound) {
        onChosen()
    }
}

// Mix tab: the mute and solo toggles, the volume, pan and trim sliders, and the
// equalizer controls, followed by the compressor section.
@Composable
private fun MixTab(config: PartConfig, reductionDb: Float, onChange: ((PartConfig) -> PartConfig) -> Unit) {
    // The column scrolls so that every slider and the compressor section below stay reachable.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lambda inverts the given config's mute rather than the captured config.mute, so it
            // acts on whatever config onChange hands it.
            ToggleBox("M", config.mute, OxeColors.danger) { onChange { it.copy(mute = !it.mute) } }
            Text("Mudo", Modifier.padding(end = 16.dp))
            // Solo flips the same way as mute, reading the config that onChange supplies.
            ToggleBox("S", config.solo, OxeColors.warn) { onChange { it.copy(solo = !it.solo) } }
            Text("Solo")
        }
        // Volume is stored as the slider gives it, and its text comes from Fader.label.
        LabeledSlider("Volume", config.volume, Fader.label(config.volume)) { v -> onChange { it.copy(volume = v) } }
        // Pan runs from -1 (left) to 1 (right). snapCenter turns anything within 0.04 of the
        // middle into exactly 0, so the label reads C.
        LabeledSlider("Pan (balanco)", config.pan, panLabel(config.pan), -1f..1f) { v -> onChange { it.copy(pan = snapCenter(v)) } }
        // Trim spans -24 to +12 dB and is snapped by snapZero like the EQ gains.
        LabeledSlider("Ganho de entrada (trim)", config.trim, dbLabel(config.trim), -24f..12f) { v -> onChange { it.copy(trim = snapZero(v)) } }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("EQUALIZADOR", color = OxeColors.accent, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            // Resets the three gains and Q but leaves eqMidFreq as it is. The button stays enabled
            // while Q differs from DEFAULT_Q, even when the gains are flat.
            OutlinedButton(onClick = { onChange { it.copy(eqLow = 0f, eqMid = 0f, eqHigh = 0f, eqMidQ = DEFAULT_Q) } },
                enabled = !config.eqFlat || config.eqMidQ != DEFAULT_Q) { Text("ZERAR EQ") }
        }
        // snapZero makes any value under 0.4 dB exactly 0 and rounds the rest to 0.5 dB steps.
        // Examples: 0.3 gives 0, 1.26 gives 1.5, and -0.4 gives -0.5.
        LabeledSlider("Graves (100 Hz)", config.eqLow, dbLabel(config.eqLow), -12f..12f) { v -> onChange { it.copy(eqLow = snapZero(v)) } }
        LabeledSlider("Medios", config.eqMid, dbLabel(config.eqMid), -12f..12f) { v -> onChange { it.copy(eqMid = snapZero(v)) } }
        // The slider works in a position from freqToPos, not in hertz. Each move is turned back
        // into a frequency by posToFreq, so the slider sweeps 200 Hz to 5 kHz logarithmically.
        LabeledSlider("Frequencia dos medios", freqToPos(config.eqMidFreq), hzLabel(config.eqMidFreq)) { v -> onChange { it.copy(eqMidFreq = posToFreq(v)) } }
        // Q uses the same scheme: qToPos gives the position, and posToQ maps it back with its snap
        // to DEFAULT_Q.
        LabeledSlider("Largura dos medios (Q)", qToPos(config.eqMidQ), qLabel(config.eqMidQ)) { v -> onChange { it.copy(eqMidQ = posToQ(v)) } }
        LabeledSlider("Agudos (8 kHz)", config.eqHigh, dbLabel(config.eqHigh), -12f..12f) { v -> onChange { it.copy(eqHigh = snapZero(v)) } }

        Spacer(Modifier.height(12.dp))
        // The compressor section receives the same onChange, so its edits also go through
        // updatePart for this part.
        CompressorSection(config, reductionDb, onChange)
    }
}

// Keyboard panel: key range (split), octave, transposition and controller/MIDI channel input.
@Composable
private fun KeyboardTab(
    config: PartConfig,
    lastNote: () -> Int,
    update: ((PartConfig) -> PartConfig) -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("REGIAO DO TECLADO (SPLIT)", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        Spacer(Modifier.height(6.dp))
        // A chip is lit only when both ends of the range equal that chip's range exactly.
        // fullKeyboard decides the first chip.
        ChipRow {
            Chip(
                config.fullKeyboard,
                "Teclado inteiro",
            ) { update { it.copy(lowKey = 0, highKey = 127) } }
            // The split falls between 59 and 60, the notes the chip labels call B3 and C4.
            Chip(
                config.lowKey == 0 && config.highKey == 59,
                "Mao esquerda (ate B3)",
            ) { update { it.copy(lowKey = 0, highKey = 59) } }
            Chip(
                config.lowKey == 60 && config.highKey == 127,
                "Mao direita (de C4)",
            ) { update { it.copy(lowKey = 60, highKey = 127) } }
        }
        // Raising the low key above the high key drags the high key up with it, so lowKey <=
        // highKey holds. Example: range 60..64 with the low key set to 70 becomes 70..70.
        NoteStepper(
            label = "Nota mais grave",
            note = config.lowKey,
            onLast = {
                val note = lastNote()
                // Only a valid MIDI note (0..127) marks the split point.
                if (note in 0..127) {
                    // max reads highKey from the config handed to the transform, not from the
                    // captured config.
                    update { it.copy(lowKey = note, highKey = max(note, it.highKey)) }
                }
            },
            onChange = { note -> update { it.copy(lowKey = note, highKey = max(note, it.highKey)) } },
        )
        // Mirrors the low stepper: a high key set below the low key pulls the low key down.
        // Example: range 60..72 with the high key set to 48 becomes 48..48.
        NoteStepper(
            label = "Nota mais aguda",
            note = config.highKey,
            onLast = {
                val note = lastNote()
                if (note in 0..127) {
                    update { it.copy(lowKey = min(note, it.lowKey), highKey = note) }
                }
            },
            onChange = { note -> update { it.copy(lowKey = min(note, it.lowKey), highKey = note) } },
        )
        Text(
            "Dica: toque a tecla no teclado e use \"ULTIMA NOTA\" para marcar o ponto do split.",
            style = MaterialTheme.typography.bodySmall,
            color = OxeColors.textDim,
        )

        Spacer(Modifier.height(16.dp))
        Text("AFINACAO", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        // floorDiv rounds toward negative infinity, so semitones stays in 0..11. Example:
        // transpose -5 gives octaves -1 and semitones 7, and 14 gives 1 and 2.
        val octaves = Math.floorDiv(config.transpose, 12)
        val semitones = config.transpose - octaves * 12
        // Octave steps move transpose by 12 and clamp to -48..48. From 40, + gives 48 rather than
        // 52, and the octave shows +4.
        StepperRow(
            label = "Oitava",
            value = "%+d".format(octaves),
            onMinus = { update { it.copy(transpose = (it.transpose - 12).coerceIn(-48, 48)) } },
            onPlus = { update { it.copy(transpose = (it.transpose + 12).coerceIn(-48, 48)) } },
        )
        // This row shows the whole transpose in semitones, for example +14, while Oitava shows
        // only the octave part.
        StepperRow(
            label = "Transposicao (semitons)",
            value = "%+d".format(config.transpose),
            onMinus = { update { it.copy(transpose = (it.transpose - 1).coerceIn(-48, 48)) } },
            onPlus = { update { it.copy(transpose = (it.transpose + 1).coerceIn(-48, 48)) } },
        )
        // Both parts are zero only when transpose is zero, so the reset appears for any nonzero
        // transpose.
        if (semitones != 0 || octaves != 0) {
            TextButton(onClick = { update { it.copy(transpose = 0) } }) {
                Text("ZERAR AFINACAO")
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("CONTROLADOR", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        Spacer(Modifier.height(6.dp))
        ChipRow {
            // Slot 0 accepts input from any keyboard.
            Chip(config.inputSlot == 0, "Qualquer") {
                update { it.copy(inputSlot = 0) }
            }
            // Slots 1 to 4 add four keyboard chips after the any-keyboard slot.
            for (index in 1..4) {
                Chip(config.inputSlot == index, "Teclado $index") {
                    update { it.copy(inputSlot = index) }
                }
            }
        }
        // The channel is clamped to 0..16. 0 shows Qualquer, and 1 to 16 show the channel number.
        StepperRow(
            label = "Canal MIDI",
            value = if (config.inputChannel == 0) "Qualquer" else config.inputChannel.toString(),
            onMinus = { update { it.copy(inputChannel = (it.inputChannel - 1).coerceIn(0, 16)) } },
            onPlus = { update { it.copy(inputChannel = (it.inputChannel + 1).coerceIn(0, 16)) } },
        )
        Text(
            "Com dois teclados: na aba MIDI, de o nome \"Teclado 1\" " +
                "e \"Teclado 2\" a cada um; aqui, escolha qual teclado toca esta parte. " +
                "O pedal de sustain de cada teclado segura so as partes dele.",
            style = MaterialTheme.typography.bodySmall,
            color = OxeColors.textDim,
        )
    }
}

@Composable
private fun NoteStepper(label: String, note: Int, onLast: () -> Unit, onChange: (Int) -> Unit) {
     Row(
         modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
         verticalAlignment = Alignment.CenterVertically,
     ) {
         Text(label, color = OxeColors.textDim, modifier = Modifier.weight(1f))
         // Each button moves one semitone and clamps to 0..127, so at 0 the minus button sends 0
         // again.
         OutlinedButton(onClick = { onChange((note - 1).coerceIn(0, 127)) }, content = { Text("−") })
         Text(
             NoteNames.of(note),
             modifier = Modifier.width(64.dp).padding(horizontal = 8.dp),
             style = monoValue,
         )
         OutlinedButton(onClick = { onChange((note + 1).coerceIn(0, 127)) }, content = { Text("+") })
         Spacer(Modifier.width(8.dp))
         // ULTIMA NOTA passes no note. The caller's onLast reads lastNote and decides whether to
         // apply it.
         OutlinedButton(onClick = onLast, content = { Text("ULTIMA NOTA") })
     }
}

@Composable
private fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Uses the same layout as NoteStepper but knows no range. Each caller's onMinus and onPlus do
    // their own clamping.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = OxeColors.textDim, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onMinus, content = { Text("−") })
        Text(value, modifier = Modifier.width(56.dp).padding(horizontal = 8.dp), style = monoValue)
        OutlinedButton(onClick = onPlus, content = { Text("+") })
    }
}

/**
 * Zero prints without a sign. Other values print signed with one decimal, so 1.5 gives +1.5 dB and
 * -3 gives -3.0 dB. Locale.US keeps the decimal separator a dot.
 */
private fun dbLabel(db: Float): String =
    if (db == 0f) "0 dB" else String.format(Locale.US, "%+.1f dB", db)

/**
 * Prints the percentage of full swing with a side prefix: -0.25 gives E 25, 0.6 gives D 60, and
 * exactly 0 gives C.
 */
private fun panLabel(p: Float): String = when {
    p == 0f -> "C"
    p < 0f -> "E ${(-p * 100).roundToInt()}"
    else -> "D ${(p * 100).roundToInt()}"
}

/**
 * From 1000 Hz up, the value is shown in kHz with one decimal, so 2500 gives 2.5 kHz. Below that
 * it is whole hertz, such as 440 Hz.
 */
private fun hzLabel(hz: Float): String =
    if (hz >= 1000f) String.format(Locale.US, "%.1f kHz", hz / 1000f) else "${hz.roundToInt()} Hz"

// ── Logique de snap ──
private fun snapZero(db: Float): Float = if (abs(db) < 0.4f) 0f else (db * 2f).roundToInt() / 2f
/**
 * Unlike snapZero, this does not quantize; it only forces the dead zone around center to 0. 0.03
 * becomes 0, while 0.05 stays 0.05.
 */
private fun snapCenter(p: Float): Float = if (abs(p) < 0.04f) 0f else p

// Mapping log position ↔ fréquence (200 Hz → 5 kHz), arrondi à 10 Hz.
private const val CUT_MIN = 200f
/**
 * CUT_MAX / CUT_MIN is 25, the ratio the log mapping spans.
 */
private const val CUT_MAX = 5000f
private fun posToFreq(pos: Float): Float {
    // f = 200 * 25^pos, so position 0 gives 200 Hz, 0.5 gives 1000 Hz and 1 gives 5000 Hz.
    val f = CUT_MIN * exp(pos * ln(CUT_MAX / CUT_MIN))
    // Rounds to the nearest 10 Hz: position 0.25 gives about 447.2 Hz, stored as 450.
    return (f / 10f).roundToInt() * 10f
}

/**
 * Inverse of posToFreq. The clamp keeps the result in 0..1 for any stored frequency, so 1000 Hz
 * gives 0.5 and 100 Hz gives 0.
 */
private fun freqToPos(hz: Float): Float =
    (ln(hz.coerceIn(CUT_MIN, CUT_MAX) / CUT_MIN) / ln(CUT_MAX / CUT_MIN)).toFloat()

// --------------------------------------------------------------------------- Compressor

@Composable
private fun CompressorSection(
    cfg: PartConfig,
    grDb: Float,
    patch: (((PartConfig) -> PartConfig) -> Unit),
) {
    // Header row with the title, the live reduction readout and the on switch. The readout appears
    // only while the compressor is on.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "COMPRESSOR",
            color = OxeColors.accent,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        // Medidor de reducao de ganho, destacado quando passa de 0.5 dB.
        if (cfg.compOn) {
            val reduzindo = grDb > 0.5f
            // The minus sign is literal and grDb is read as a positive amount, so 3.24 prints -3.2
            // dB.
            Text(
                String.format(Locale.US, "-%.1f dB", grDb),
                color = if (reduzindo) OxeColors.warn else OxeColors.textDim,
                style = monoValue,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
        // The switch flips only compOn. Threshold, ratio, timing and makeup stay in the config for
        // when it is turned on again.
        Switch(
            checked = cfg.compOn,
            onCheckedChange = { v -> patch { it.copy(compOn = v) } },
        )
    }

    // While the compressor is off, only the description shows and the function returns, so the
    // presets and sliders are hidden.
    if (!cfg.compOn) {
        Text(
            "Segura os picos e deixa o volume do instrumento mais constante (ex.: piano em acordes fortes).",
            color = OxeColors.textDim,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    ChipRow {
        // Each chip lights only when all five values equal its preset exactly. The sliders below
        // quantize to steps that the preset values lie on, so dragging can land on a preset again.
        CompPreset.entries.forEach { p ->
            Chip(p.matches(cfg), p.label, onClick = { patch { p.apply(it) } })
        }
    }
    // Threshold snaps to whole dB within -60..0.
    LabeledSlider(
        "Limiar (threshold)",
        cfg.compThreshold,
        String.format(Locale.US, "%.0f dB", cfg.compThreshold),
        -60f..0f,
        { v -> patch { it.copy(compThreshold = v.roundToInt().toFloat()) } },
    )
    // Ratio snaps to 0.5 steps: 3.3 doubles to 6.6, rounds to 7 and is stored as 3.5.
    LabeledSlider(
        "Proporcao (ratio)",
        cfg.compRatio,
        String.format(Locale.US, "%.1f:1", cfg.compRatio),
        1.0f..20.0f,
        { v -> patch { it.copy(compRatio = (v * 2).roundToInt() / 2f) } },
    )
    // Attack snaps to 0.1 ms: 12.34 becomes 123 and is stored as 12.3.
    LabeledSlider(
        "Ataque",
        cfg.compAttack,
        String.format(Locale.US, "%.1f ms", cfg.compAttack),
        0.1f..100f,
        { v -> patch { it.copy(compAttack = (v * 10).roundToInt() / 10f) } },
    )
    // Release snaps to whole milliseconds within 10..1000.
    LabeledSlider(
        "Soltura (release)",
        cfg.compRelease,
        String.format(Locale.US, "%.0f ms", cfg.compRelease),
        10f..1000f,
        { v -> patch { it.copy(compRelease = v.roundToInt().toFloat()) } },
    )
    // Makeup snaps to 0.5 dB within 0..24, and its label always carries a plus sign.
    LabeledSlider(
        "Ganho de compensacao",
        cfg.compMakeup,
        String.format(Locale.US, "+%.1f dB", cfg.compMakeup),
        0f..24f,
        { v -> patch { it.copy(compMakeup = (v * 2).roundToInt() / 2f) } },
    )
}

// Effects tab: the reverb, delay and chorus sliders, the chorus switch and preset chips.
@Composable
private fun EffectsTab(config: PartConfig, onChange: ((PartConfig) -> PartConfig) -> Unit) {
    // Sends are stored as fractions and shown as percentages, so 0.35 shows 35%.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "ENVIOS (EFEITOS MASTER)",
            color = OxeColors.accent,
            style = MaterialTheme.typography.labelLarge,
        )
        LabeledSlider(
            "Reverb",
            config.reverbSend,
            "${(config.reverbSend * 100).roundToInt()}%",
        ) { v -> onChange { it.copy(reverbSend = v) } }
        LabeledSlider(
            "Delay (eco)",
            config.delaySend,
            "${(config.delaySend * 100).roundToInt()}%",
        ) { v -> onChange { it.copy(delaySend = v) } }
        Text(
            "Tempo, repeticoes e nivel do reverb e do delay: " +
                "botao EFEITOS na faixa MASTER do mixer.",
            color = OxeColors.textDim,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CHORUS",
                modifier = Modifier.weight(1f),
                color = OxeColors.accent,
                style = MaterialTheme.typography.labelLarge,
            )
            // There is no separate chorus flag; chorus counts as on whenever chorusMix is above 0.
            val on = config.chorusMix > 0f
            // Switching on sets the mix to CHORUS_DEFAULT_MIX and switching off sets it to 0. Rate
            // and depth are left untouched, so turning the chorus back on keeps them with the
            // default mix.
            Switch(
                checked = on,
                onCheckedChange = { want ->
                    onChange { cfg -> cfg.copy(chorusMix = if (want) CHORUS_DEFAULT_MIX else 0f) }
                },
            )
        }
        if (config.chorusMix <= 0f) {
            Text(
                "Engorda e abre o som no estereo (classico em pianos eletricos, pads e cordas).",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            ChipRow {
                ChorusPreset.entries.forEach { preset ->
                    Chip(
                        preset.matches(config),
                        preset.label,
                    ) { applyChorusPreset(onChange, preset) }
                }
            }
            // The mix slider starts at 0.05, so it can never reach 0 and only the switch turns
            // chorus off. Values snap to 0.01.
            LabeledSlider(
                "Mistura",
                config.chorusMix,
                "${(config.chorusMix * 100).roundToInt()}%",
                range = 0.05f..1f,
            ) { v -> onChange { it.copy(chorusMix = (v * 100).roundToInt() / 100f) } }
            // Rate snaps to 0.05 Hz: 0.83 becomes 16.6, rounds to 17 and is stored as 0.85.
            LabeledSlider(
                "Velocidade",
                config.chorusRate,
                "%.2f Hz".format(Locale.US, config.chorusRate),
                range = 0.1f..5f,
            ) { v -> onChange { it.copy(chorusRate = (v * 20).roundToInt() / 20f) } }
            // Depth snaps to 0.01. All three chorus sliders quantize to grids the presets sit on,
            // so dragging can light a preset chip.
            LabeledSlider(
                "Profundidade",
                config.chorusDepth,
                "${(config.chorusDepth * 100).roundToInt()}%",
            ) { v -> onChange { it.copy(chorusDepth = (v * 100).roundToInt() / 100f) } }
        }
    }
}

/**
 * Hands the preset's apply to update as the transform of the current config.
 */
private fun applyChorusPreset(update: ((PartConfig) -> PartConfig) -> Unit, preset: ChorusPreset) =
    update { preset.apply(it) }

// ---------------------------------------------------------------------------
// Filtros — escala visual do Q
// ---------------------------------------------------------------------------

private fun posToQ(pos: Float): Float {
    // mapeia [0,1] -> [0.3 .. ~4.0] logaritmicamente, com tick em 0.9
    val q = Q_MIN * kotlin.math.exp(pos * kotlin.math.ln(13.333333f))
    // Position 0 gives 0.3 and position 1 gives about 4.0, since 13.333333 is Q_MAX / Q_MIN. A
    // result within 0.06 of DEFAULT_Q snaps to 0.9, and others round to 0.1. Example: 0.42 gives
    // about 0.890, snapped to 0.9, while 0.5 gives about 1.095, stored as 1.1.
    return if (kotlin.math.abs(q - DEFAULT_Q) < 0.06f) DEFAULT_Q else (q * 10).roundToInt() / 10f
}

private fun qToPos(q: Float): Float {
    // Q outside 0.3..4.0 is clamped, so the position stays in 0..1. 0.9 maps to about 0.424.
    val c = q.coerceIn(Q_MIN, Q_MAX)
    return kotlin.math.ln(c / Q_MIN) / kotlin.math.ln(13.333333f)
}

/**
 * Values below 0.7 get the largo tag and values above 2.0 get estreito; 0.7 and 2.0 themselves get
 * none.
 */
private fun qLabel(q: Float): String = when {
    q < 0.7f -> String.format(Locale.US, "%.1f (largo)", q)
    q > 2.0f -> String.format(Locale.US, "%.1f (estreito)", q)
    else -> String.format(Locale.US, "%.1f", q)
}

/** Presets de chorus para cada parte. */
private enum class ChorusPreset(val label: String, val mix: Float, val rate: Float, val depth: Float) {
    /**
     * Each entry sets mix, rate in Hz and depth together, and Classic's mix equals
     * CHORUS_DEFAULT_MIX.
     */
    Subtle("Suave", 0.3f, 0.5f, 0.35f),
    Classic("Classico", 0.5f, 0.8f, 0.5f),
    Wide("Largo", 0.6f, 0.35f, 0.8f),
    Vibrato("Rotativo", 0.7f, 4.0f, 0.40f);

    /**
     * Overwrites only the three chorus fields and keeps every other part setting.
     */
    fun apply(p: PartConfig): PartConfig =
        p.copy(chorusMix = mix, chorusRate = rate, chorusDepth = depth)

    /** Compara exacto los tres floats con los del preset. */
    fun matches(p: PartConfig): Boolean =
        p.chorusMix == mix && p.chorusRate == rate && p.chorusDepth == depth
}

/** Presets de compresión para cada parte (ataque, release, ratio, threshold, makeup). */
private enum class CompPreset(
    val label: String,
    val threshold: Float,
    val ratio: Float,
    val attack: Float,
    val release: Float,
    val makeup: Float
) {
    /**
     * Arguments follow the constructor order: threshold in dB, ratio, attack in ms, release in ms,
     * makeup in dB. Stronger entries lower the threshold, raise ratio and makeup, and shorten
     * attack and release.
     */
    Light("Leve", -18f, 2f, 20f, 200f, 2f),
    Medium("Medio", -22f, 4f, 10f, 150f, 4f),
    Strong("Forte", -28f, 8f, 3f, 100f, 7f);

    /**
     * Replaces all five compressor settings but leaves compOn as it was.
     */
    fun apply(p: PartConfig): PartConfig =
        p.copy(
            compThreshold = threshold,
            compRatio = ratio,
            compAttack = attack,
            compRelease = release,
            compMakeup = makeup
        )

    /** true si todos los valores de `p` coinciden con este preset (comparación exacta). */
    fun matches(p: PartConfig): Boolean =
        p.compThreshold == threshold && p.compRatio == ratio && p.compAttack == attack &&
            p.compRelease == release && p.compMakeup == makeup
}
