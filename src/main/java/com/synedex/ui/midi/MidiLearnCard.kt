/*
 * Renders the MIDI Learn settings card from three flows on MidiViewModel: the map of targets to
 * controls, the target currently waiting to learn, and the knob mode. User taps become view-model
 * calls. The card filters MidiTarget entries by a locally remembered group name and draws one
 * LearnRow per target in that group. Each row gets only its current control, whether it is the one
 * waiting, and callbacks bound to its target. The only state held here is the selected group tab.
 */
package com.synedex.ui.midi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiTarget
import com.synedex.stage.KnobMode
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.Section
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

/**
 * MIDI Learn para o controlador físico. Cada linha liga um controle (fader,
 * knob, botão, pad) a um destino do app; mapeado, aquele controle passa a
 * mover a função na hora e bloqueia o encaminhamento desse evento aos
 * instrumentos.
 */
@Composable
fun MidiLearnCard(vm: MidiViewModel) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED; every
    // new value recomposes the whole card.
    val midiMap by vm.midiMap.collectAsStateWithLifecycle()
    val learning by vm.learning.collectAsStateWithLifecycle()
    val knobMode by vm.knobMode.collectAsStateWithLifecycle()
    // These strings must equal MidiTarget.group values exactly, since both the chip counts and the
    // row filter compare with ==; a target whose group is missing from this list never gets a row.
    val groups = listOf("Faders", "Botoes", "Pads e bancos", "Pads", "Setlist", "Pads de audio")
    // Plain remember keeps the tab across recompositions but resets it to "Faders" when the card
    // leaves composition or the activity is recreated.
    var selectedGroup by remember { mutableStateOf("Faders") }
    Section("MIDI Learn (controlador)") {
        Text(
            "Toque em APRENDER e mexa o fader, knob, botao ou pad do controlador. Controles mapeados agem na hora e nao chegam aos instrumentos.",
            color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall
        )
        // Copying the delegated property into a local val lets Kotlin smart-cast it to non-null,
        // which a by-delegated property does not allow.
        val waiting = learning
        if (waiting != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(OxeColors.accent)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Mexa o controle para \"${waiting.label}\"...",
                    modifier = Modifier.weight(1f),
                    color = OxeColors.onAccent,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = vm::cancelLearn) { Text("CANCELAR", color = OxeColors.onAccent) }
            }
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text("Faders e knobs do controlador")
            ChipRow {
                // One chip per KnobMode entry, marked selected when it equals the collected mode;
                // the hint below follows the same value.
                KnobMode.entries.forEach { m ->
                    Chip(knobMode == m, m.label, onClick = { vm.setKnobMode(m) })
                }
            }
            Text(
                knobMode.hint,
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall
            )
        }
        ChipRow {
            groups.forEach { group ->
                val mapped = MidiTarget.entries.count {
                    it.group == group && midiMap.containsKey(it)
                }
                Chip(
                    selected = group == selectedGroup,
                    label = if (mapped > 0) "$group ($mapped)" else group,
                    onClick = { selectedGroup = group }
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are recomputed from the enum on each recomposition; waiting is true only for
            // the target equal to learning, since learning holds a single value.
            MidiTarget.entries.filter { it.group == selectedGroup }.forEach { target ->
                LearnRow(
                    target = target,
                    control = midiMap[target],
                    waiting = learning == target,
                    onLearn = { vm.learn(target) },
                    onClear = { vm.clearMapping(target) },
                    onAnyChannel = { vm.setAnyChannel(target, it) }
                )
            }
        }
    }
}

/**
 * Stateless row: everything it shows comes from its parameters, and every action is handed back
 * through the three callbacks.
 */
@Composable
private fun LearnRow(
    target: MidiTarget,
    control: MidiControl?,
    waiting: Boolean,
    onLearn: () -> Unit,
    onClear: () -> Unit,
    onAnyChannel: (Boolean) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (waiting) OxeColors.surfaceHigh else OxeColors.surface)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(target.label, fontWeight = FontWeight.SemiBold)
                Text(
                    control?.label ?: "nao mapeado",
                    color = if (control != null) OxeColors.ok else OxeColors.textDim,
                    style = monoValue
                )
            }
            if (control != null) {
                TextButton(onClick = onClear) { Text("LIMPAR", color = OxeColors.danger) }
            }
            // Disabled while this row waits, so a second learn can't be started from here; leaving
            // that state goes through the banner's CANCELAR.
            OutlinedButton(onClick = onLearn, enabled = !waiting) {
                Text(if (waiting) "..." else "APRENDER")
            }
        }
        // The any-channel option only appears once a control is mapped, because its checked state
        // is read from that control.
        if (control != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Qualquer canal MIDI",
                    modifier = Modifier.weight(1f),
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                // A negative channel reads as "any channel"; toggling passes only the new Boolean
                // to setAnyChannel, so how the channel is stored is left to the view model.
                Switch(control.channel < 0, onAnyChannel)
            }
        }
    }
}
