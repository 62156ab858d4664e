/*
 * Draws the stage tab from StageViewModel flows: an engine-stopped banner, bank chips with a bank
 * menu, the 4x4 pad grid, a mixer of the active pad's parts plus a master strip, and the metronome
 * and record bars. The grid sits beside the mixer on screens at least 600 dp wide and above it
 * otherwise. Dialogs are driven by local state: an optional BankDialog value, plus pad or part
 * indices that are -1 when closed. Each index is resolved with getOrNull or a range check, so a
 * target that does not exist draws nothing. Every edit is sent back through a view-model call.
 */
package com.synedex.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.stage.DelaySettings
import com.synedex.stage.Fader
import com.synedex.stage.MasterEqSettings
import com.synedex.stage.PadColors
import com.synedex.stage.PadScene
import com.synedex.stage.StageBank
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.MetronomeBar
import com.synedex.ui.recording.RecordBar
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/** PALCO tab: the bank, its 16 pads, the mixer of the active pad, the master and the bars. */
@Composable
fun StageScreen() {
    val vm: StageViewModel = viewModel()
    val banks by vm.banks.collectAsStateWithLifecycle()
    val bank by vm.bank.collectAsStateWithLifecycle()
    val activePad by vm.activePad.collectAsStateWithLifecycle()
    val snap by vm.snapshot.collectAsStateWithLifecycle()
    val engineSnap by vm.engineSnapshot.collectAsStateWithLifecycle()
    val wantsRunning by vm.wantsRunning.collectAsStateWithLifecycle()
    val metronome by vm.metronome.collectAsStateWithLifecycle()
    val master by vm.master.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()

    var bankMenu by remember { mutableStateOf(false) }
    var bankDialog by remember { mutableStateOf<BankDialog?>(null) }
    // Pad indices of the open pad dialogs, -1 when closed.
    var menuPad by remember { mutableIntStateOf(-1) }
    var renamePad by remember { mutableIntStateOf(-1) }
    var colorPad by remember { mutableIntStateOf(-1) }
    var clearPad by remember { mutableIntStateOf(-1) }
    // editPart is an index into the active scene's parts, not a pad index. The part editor opens
    // only while it is in 0..3.
    var editPart by remember { mutableIntStateOf(-1) }
    var effectsOpen by remember { mutableStateOf(false) }

    // Copying the delegated state into a local val lets the compiler smart-cast it after null
    // checks, which it does not do for a delegated property. It also gives every dialog below the
    // same bank for this composition.
    val current = bank
    // scene is null when no bank is open or activePad is outside the pad list (for example -1).
    // The mixer then has only the master strip, and the hint below is shown.
    val scene = current?.pads?.getOrNull(activePad)

    BoxWithConstraints(Modifier.fillMaxSize().background(OxeColors.background)) {
        // Wide screens put the mixer beside the pads; narrow ones below them.
        val wide = maxWidth >= 600.dp
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown whenever the engine is not meant to be running. The button calls
            // vm.startEngine.
            if (!wantsRunning) {
                Row(
                    Modifier.fillMaxWidth().background(OxeColors.surfaceHigh, RoundedCornerShape(8.dp)).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Motor de audio parado: os pads nao tocam.", color = OxeColors.warn, modifier = Modifier.weight(1f))
                    Button(onClick = vm::startEngine) { Text("INICIAR MOTOR") }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    ChipRow {
                        // The chip whose id matches the open bank is selected. Tapping any chip
                        // asks the view model to open that bank.
                        banks.forEach { b -> Chip(b.id == current?.id, b.name) { vm.openBank(b.id) } }
                    }
                }
                Box {
                    TextButton(onClick = { bankMenu = true }) { Text("BANCO ⋮") }
                    DropdownMenu(expanded = bankMenu, onDismissRequest = { bankMenu = false }) {
                        // Each item closes the menu before choosing a dialog, so the menu and a
                        // bank dialog are never open together.
                        DropdownMenuItem(text = { Text("Novo banco") }, onClick = { bankMenu = false; bankDialog = BankDialog.Create })
                        DropdownMenuItem(text = { Text("Renomear") }, onClick = { bankMenu = false; bankDialog = BankDialog.Rename })
                        DropdownMenuItem(text = { Text("Duplicar") }, onClick = { bankMenu = false; bankDialog = BankDialog.Duplicate })
                        DropdownMenuItem(text = { Text("Apagar", color = OxeColors.danger) }, onClick = { bankMenu = false; bankDialog = BankDialog.Delete })
                    }
                }
            }

            if (current != null) {
                // grid and mixer are composable lambdas that take a Modifier, so the same content
                // can be weighted inside a Row or stacked at full width. A pad counts as a
                // favorite only when an entry matches both this bank's id and the pad index.
                val grid = @Composable { modifier: Modifier ->
                    PadGrid(
                        current, activePad,
                        favorite = { i -> favorites.any { it.bankId == current.id && it.pad == i } },
                        onTap = vm::tapPad, onLongPress = { menuPad = it }, modifier = modifier,
                    )
                }
                val mixer = @Composable { modifier: Modifier ->
                    Row(modifier.height(260.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One strip per part of the active scene. A part with no peak in the
                        // snapshot meters 0. A part with no sound gets a disabled fader and a "+
                        // Canal n" button, with n counting from 1.
                        scene?.parts?.forEachIndexed { i, part ->
                            Strip(part.volume, snap.partPeaks.getOrElse(i) { 0f }, "Volume ${i + 1}", part.hasSound,
                                onValue = { v -> vm.updatePart(i) { it.copy(volume = v) } }) {
                                TextButton(onClick = { editPart = i }) {
                                    // Loaded parts show the preset name, falling back to "Canal n"
                                    // when it is blank. Both label forms open the part editor.
                                    Text(if (part.hasSound) part.presetName.ifBlank { "Canal ${i + 1}" } else "+ Canal ${i + 1}",
                                        fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                        // The master meter shows the louder of the two output channels.
                        Strip(master, max(engineSnap.peakLeft, engineSnap.peakRight).toFloat(), "Master", true,
                            onValue = vm::setMaster) {
                            Text("MASTER", style = monoValue, color = OxeColors.accent)
                            // Small padding and no wrapping keep EFEITOS on one line inside the 76
                            // dp strip. The button opens MasterEffectsDialog.
                            Button(onClick = { effectsOpen = true }, modifier = Modifier.padding(top = 4.dp),
                                contentPadding = PaddingValues(horizontal = 4.dp)) {
                                Text("EFEITOS", fontSize = 11.sp, softWrap = false, maxLines = 1)
                            }
                        }
                    }
                }
                if (wide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Modifier.weight is a Row-scope modifier built here inside the Row's
                        // content, so the grid takes all the width the mixer leaves.
                        grid(Modifier.weight(1f))
                        mixer(Modifier)
                    }
                } else {
                    grid(Modifier.fillMaxWidth())
                    mixer(Modifier)
                }
                if (scene == null) Text("Toque um pad para ver o mixer dele.", color = OxeColors.textDim)
            }

            MetronomeBar(metronome, snap.metronomeRunning, snap.metronomeBeat, snap.metronomeCountIn,
                onSettings = vm::setMetronome, onRunning = vm::setMetronomeRunning, onCountIn = vm::countIn)
            // The tab has no room for the bar's own label.
            RecordBar(Modifier.fillMaxWidth(), false)
        }
    }

    // One close lambda resets bankDialog for every bank dialog, whether it is dismissed, cancelled
    // or confirmed.
    val close = { bankDialog = null }
    // Rename, Duplicate and Delete all need an open bank. With current null, they draw nothing.
    when (bankDialog) {
        // Create starts from an empty name and passes the entered text to vm.createBank.
        BankDialog.Create -> TextInputDialog("Novo banco", "", close, vm::createBank)
        BankDialog.Rename -> if (current != null) {
            TextInputDialog("Renomear banco", current.name, close) { vm.renameBank(current.id, it) }
        }
        BankDialog.Duplicate -> if (current != null) {
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Duplicar ${current.name}?") },
                confirmButton = { TextButton(onClick = { vm.duplicateBank(current.id); close() }) { Text("OK") } },
                dismissButton = { TextButton(onClick = close) { Text("CANCELAR") } },
            )
        }
        // Confirming calls the view model with the bank id first and then closes the dialog.
        BankDialog.Delete -> if (current != null) {
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Apagar ${current.name}?") },
                text = { Text("Os 16 pads deste banco serao apagados. Os SoundFonts continuam na biblioteca.") },
                confirmButton = {
                    TextButton(onClick = { vm.deleteBank(current.id); close() }) { Text("APAGAR", color = OxeColors.danger) }
                },
                dismissButton = { TextButton(onClick = close) { Text("CANCELAR") } },
            )
        }
        null -> Unit
    }

    // getOrNull turns -1, or an index past the pad list, into null, so no menu is drawn. i copies
    // the index now because each action button sets menuPad to -1 before running its action, and a
    // lambda reading menuPad would then see -1.
    current?.pads?.getOrNull(menuPad)?.let { pad ->
        val i = menuPad
        // Each action closes the menu first; an empty pad can only take a paste.
        val actions = buildList<Pair<String, () -> Unit>> {
            // For example, an empty pad with a full clipboard offers only Colar. With an empty
            // clipboard it offers nothing but FECHAR.
            if (!pad.isEmpty) {
                add("Renomear" to { renamePad = i })
                add("Cor" to { colorPad = i })
                add("Copiar" to { vm.copyPad(i) })
            }
            if (vm.clipboardFull) add("Colar" to { vm.pastePad(i) })
            if (!pad.isEmpty) {
                add("Limpar" to { clearPad = i })
                // The label follows the pad's current favorite state, so the same entry either
                // adds or removes it.
                add((if (vm.isFavorite(i)) "Tirar dos favoritos" else "Favorito ao vivo") to { vm.toggleFavorite(i) })
            }
        }
        AlertDialog(
            onDismissRequest = { menuPad = -1 },
            confirmButton = { TextButton(onClick = { menuPad = -1 }) { Text("FECHAR") } },
            title = { Text(pad.name.ifBlank { "Pad ${i + 1}" }) },
            text = {
                Column {
                    actions.forEach { (label, action) ->
                        TextButton(onClick = { menuPad = -1; action() }) { Text(label) }
                    }
                }
            },
        )
    }

    // The index is copied the same way as in the menu. The dialog starts from the pad's current
    // name, and renamePad = -1 closes it.
    current?.pads?.getOrNull(renamePad)?.let { pad ->
        val i = renamePad
        TextInputDialog("Nome do pad", pad.name, { renamePad = -1 }) { vm.renamePad(i, it) }
    }

    // Confirming clears the pad through the view model and then resets clearPad. Dismissing only
    // resets clearPad.
    current?.pads?.getOrNull(clearPad)?.let { pad ->
        val i = clearPad
        AlertDialog(
            onDismissRequest = { clearPad = -1 },
            title = { Text("Limpar ${pad.name.ifBlank { "Pad ${i + 1}" }}?") },
            confirmButton = { TextButton(onClick = { vm.clearPad(i); clearPad = -1 }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { clearPad = -1 }) { Text("CANCELAR") } },
        )
    }

    // One swatch per entry of PadColors.argb, with the pad's current color framed in the text
    // color and each swatch labelled "Cor n" (n from 1) for accessibility. A tap sets the color at
    // once but keeps the dialog open, so colors can be tried until FECHAR.
    current?.pads?.getOrNull(colorPad)?.let { pad ->
        val i = colorPad
        AlertDialog(
            onDismissRequest = { colorPad = -1 },
            confirmButton = { TextButton(onClick = { colorPad = -1 }) { Text("FECHAR") } },
            title = { Text("Cor do pad") },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PadColors.argb.indices.forEach { c ->
                        Box(
                            Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(Color(PadColors.of(c)))
                                .border(2.dp, if (pad.color == c) OxeColors.text else Color.Transparent, RoundedCornerShape(6.dp))
                                .semantics { contentDescription = "Cor ${c + 1}" }
                                .clickable { vm.setPadColor(i, c) },
                        )
                    }
                }
            },
        )
    }

    // The range check keeps the closed value -1 away from the parts list. The editor also needs an
    // active scene, and closing it resets editPart.
    if (scene != null && editPart in 0..3) {
        PartEditorDialog(vm, scene.name, editPart, scene.parts[editPart]) { editPart = -1 }
    }

    if (effectsOpen) MasterEffectsDialog(vm) { effectsOpen = false }

    // Both dismissing and OK call vm.dismissMessage, so the view model decides when the message
    // goes away.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = { TextButton(onClick = vm::dismissMessage) { Text("OK") } },
            text = { Text(text) },
        )
    }
}

/** The 16 pads in four rows: a tap creates or selects, a long press opens the pad's menu. */
@Composable
private fun PadGrid(
    bank: StageBank,
    active: Int,
    favorite: (Int) -> Boolean,
    onTap: (Int) -> Unit,
    onLongPress: (Int) -> Unit,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(4) splits the pads into rows of four, and the index is row * 4 + col. For
        // example, row 2, column 1 is pad 9, shown as "Pad 10".
        bank.pads.chunked(4).forEachIndexed { row, pads ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                pads.forEachIndexed { col, pad ->
                    val i = row * 4 + col
                    // weight(1f) gives every cell in a row the same width.
                    PadCell(i, pad, i == active, favorite(i), { onTap(i) }, { onLongPress(i) }, Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun PadCell(
    index: Int,
    pad: PadScene,
    active: Boolean,
    favorite: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    val color = Color(PadColors.of(pad.color))
    // Empty pads use the surface color. Loaded pads use their own color at 0.9 alpha when active
    // and 0.35 otherwise, and the active pad gets a text-colored border. A tap goes to onTap and a
    // long press to onLongPress.
    Column(
        modifier.height(72.dp).clip(shape)
            .background(if (pad.isEmpty) OxeColors.surface else color.copy(alpha = if (active) 0.9f else 0.35f))
            .border(2.dp, if (active) OxeColors.text else OxeColors.outline, shape)
            .combinedClickable(onClick = onTap, onLongClick = onLongPress)
            .padding(6.dp),
    ) {
        // Favorites get a star prefix. A blank name falls back to "Pad n", counting from 1.
        Text(
            (if (favorite) "★ " else "") + pad.name.ifBlank { "Pad ${index + 1}" },
            color = if (pad.isEmpty) OxeColors.textDim else OxeColors.text,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Empty pads read "vazio". Loaded pads show their subtitle, cut after two lines.
        Text(
            if (pad.isEmpty) "vazio" else pad.subtitle,
            color = if (active) OxeColors.text else OxeColors.textDim,
            fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** One mixer channel: fader and meter, the level in dB, and what goes below. */
@Composable
private fun Strip(
    value: Float,
    peak: Float,
    label: String,
    enabled: Boolean,
    onValue: (Float) -> Unit,
    bottom: @Composable () -> Unit,
) {
    // The strip fills the height of the 260 dp mixer row. The weighted Row gives the fader and
    // meter whatever height is left after the level text and the bottom content.
    Column(
        Modifier.width(76.dp).fillMaxHeight().background(OxeColors.surface, RoundedCornerShape(8.dp)).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            VerticalFader(value, onValue, enabled = enabled, label = label)
            LevelMeter(peak)
        }
        Text(Fader.label(value), style = monoValue.copy(fontSize = 11.sp), color = OxeColors.textDim)
        bottom()
    }
}

/** Reverb, delay (with tap tempo and its ratios) and the master EQ. */
@Composable
private fun MasterEffectsDialog(vm: StageViewModel, onDismiss: () -> Unit) {
    // Every control sends a full copy with one field replaced, for example reverb.copy(level =
    // it), so the other fields keep their current values.
    val reverb by vm.reverb.collectAsStateWithLifecycle()
    val delay by vm.masterDelay.collectAsStateWithLifecycle()
    val eq by vm.masterEq.collectAsStateWithLifecycle()
    // Tap times live while the dialog is open; only the last six count.
    val taps = remember { mutableStateListOf<Long>() }
    // percent turns a 0..1 value into whole percent, so 0.456 becomes "46%". db always shows a
    // sign and one decimal, so 2 becomes "+2.0 dB", and Locale.US keeps the decimal point a dot.
    val percent = { v: Float -> "${(v * 100).roundToInt()}%" }
    val db = { v: Float -> String.format(Locale.US, "%+.1f dB", v) }
    // setTime clamps every delay time to MIN_MS..MAX_MS before sending it, so neither tap tempo
    // nor the ratio buttons can leave that range.
    val setTime = { ms: Float -> vm.setDelay(delay.copy(timeMs = ms.coerceIn(DelaySettings.MIN_MS, DelaySettings.MAX_MS))) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("FECHAR") } },
        title = { Text("Efeitos master") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("REVERB", color = OxeColors.accent, style = MaterialTheme.typography.labelLarge)
                LabeledSlider("Nivel do reverb", reverb.level, percent(reverb.level)) { vm.setReverb(reverb.copy(level = it)) }
                LabeledSlider("Tamanho da sala", reverb.size, percent(reverb.size)) { vm.setReverb(reverb.copy(size = it)) }
                LabeledSlider("Brilho do reverb", reverb.tone, percent(reverb.tone)) { vm.setReverb(reverb.copy(tone = it)) }

                Spacer(Modifier.height(8.dp))
                Text("DELAY", color = OxeColors.accent, style = MaterialTheme.typography.labelLarge)
                LabeledSlider("Nivel do delay", delay.level, percent(delay.level)) { vm.setDelay(delay.copy(level = it)) }
                // The slider value is rounded to whole milliseconds before it goes to setTime.
                LabeledSlider("Tempo", delay.timeMs, "${delay.timeMs.roundToInt()} ms",
                    DelaySettings.MIN_MS..DelaySettings.MAX_MS) { setTime(it.roundToInt().toFloat()) }
                ChipRow {
                    // Each tap appends the current time in milliseconds and drops the oldest taps
                    // beyond six. A null result from tapInterval leaves the delay time unchanged.
                    OutlinedButton(onClick = {
                        taps += System.currentTimeMillis()
                        while (taps.size > 6) taps.removeAt(0)
                        DelaySettings.tapInterval(taps)?.let { setTime(it) }
                    }) { Text("TAP") }
                    // These are ratios of the current time and are not rounded. At 400 ms, /2
                    // gives 200, x3/4 gives 300 and x2 gives 800, each then clamped by setTime.
                    OutlinedButton(onClick = { setTime(delay.timeMs / 2f) }) { Text("/2") }
                    OutlinedButton(onClick = { setTime(delay.timeMs * 0.75f) }) { Text("x3/4") }
                    OutlinedButton(onClick = { setTime(delay.timeMs * 2f) }) { Text("x2") }
                }
                // The slider range caps feedback at MAX_FEEDBACK.
                LabeledSlider("Repeticoes", delay.feedback, percent(delay.feedback),
                    0f..DelaySettings.MAX_FEEDBACK) { vm.setDelay(delay.copy(feedback = it)) }
                LabeledSlider("Brilho do delay", delay.tone, percent(delay.tone)) { vm.setDelay(delay.copy(tone = it)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ping-pong", color = OxeColors.textDim, modifier = Modifier.weight(1f))
                    Switch(checked = delay.pingPong, onCheckedChange = { vm.setDelay(delay.copy(pingPong = it)) })
                }

                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("EQ MASTER", color = OxeColors.accent, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f))
                    // ZERAR replaces the EQ with a fresh MasterEqSettings() and is disabled while
                    // the current value already equals one.
                    OutlinedButton(onClick = { vm.setMasterEq(MasterEqSettings()) }, enabled = eq != MasterEqSettings()) {
                        Text("ZERAR")
                    }
                }
                // The gain sliders run symmetrically from -MAX_DB to +MAX_DB and show their value
                // through db.
                LabeledSlider("Graves", eq.lowDb, db(eq.lowDb), -MasterEqSettings.MAX_DB..MasterEqSettings.MAX_DB) { vm.setMasterEq(eq.copy(lowDb = it)) }
                LabeledSlider("Medios", eq.midDb, db(eq.midDb), -MasterEqSettings.MAX_DB..MasterEqSettings.MAX_DB) { vm.setMasterEq(eq.copy(midDb = it)) }
                LabeledSlider("Frequencia dos medios", eq.midFreq, "${eq.midFreq.roundToInt()} Hz",
                    MasterEqSettings.MIN_FREQ..MasterEqSettings.MAX_FREQ) { vm.setMasterEq(eq.copy(midFreq = it)) }
                LabeledSlider("Agudos", eq.highDb, db(eq.highDb), -MasterEqSettings.MAX_DB..MasterEqSettings.MAX_DB) { vm.setMasterEq(eq.copy(highDb = it)) }
            }
        },
    )
}
