/*
 * Renders a MIDI setup screen in Compose from several state flows on the view model: the device
 * list, the settings, the MIDI and engine snapshots, the monitor events and whether the engine
 * should be running. The cards are gathered into lazy-list content builders. At 720 dp or wider
 * they are laid out as two side-by-side columns, and narrower screens get one column holding both
 * builders in turn. User actions go back through view model methods such as connect, disconnect,
 * setSlot, setReceiveChannel, setPolyphony and startEngine. Channel activity LEDs keep each
 * channel lit for 300 ms after its bit was last seen.
 */
package com.synedex.ui.midi

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.audio.EngineSnapshot
import com.synedex.audio.MidiSettings
import com.synedex.midi.ControllerSlots
import com.synedex.midi.MidiConnectionState
import com.synedex.midi.MidiDeviceEntry
import com.synedex.midi.MidiMonitorEvent
import com.synedex.midi.MidiNotes
import com.synedex.midi.MidiSnapshot
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.InfoRow
import com.synedex.ui.components.Section
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale

@Composable
fun MidiSetupScreen(model: MidiViewModel = viewModel()) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val devices by model.devices.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val snapshot by model.snapshot.collectAsStateWithLifecycle()
    val engine by model.engineSnapshot.collectAsStateWithLifecycle()
    val monitor by model.monitor.collectAsStateWithLifecycle()
    val wantsRunning by model.wantsRunning.collectAsStateWithLifecycle()

    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // maxWidth comes from the BoxWithConstraints scope, so the layout switches between one and
        // two columns as the available width crosses 720 dp.
        val wide = maxWidth >= 720.dp
        val pad = PaddingValues(12.dp)
        val spacing = Arrangement.spacedBy(12.dp)

        // The keys list every value the builder captures. When one of them changes, a new lambda
        // is built and the LazyColumn sees fresh data. Without a key, the list would keep showing
        // the old captured value. The monitor is not a key, so monitor updates do not rebuild this
        // column.
        val left = remember<LazyListScope.() -> Unit>(model, wantsRunning, devices, snapshot, engine, settings) {
            {
                // The stopped-engine card is an item only while wantsRunning is false, so the
                // cards below it shift down one position when it appears.
                if (!wantsRunning) item { EngineStoppedCard(model::startEngine) }
                item {
                    DevicesCard(
                        supported = model.supported,
                        ownUsbReader = model.ownUsbReader,
                        devices = devices,
                        onConnect = model::connect,
                        onDisconnect = model::disconnect,
                        onSlot = model::setSlot,
                    )
                }
                item { MidiLearnCard(model) }
                item { ActivityCard(snapshot, engine) }
                item { ChannelCard(snapshot, settings) }
            }
        }
        // The right column depends only on settings, snapshot and monitor, so it is rebuilt when
        // one of these changes.
        val right = remember<LazyListScope.() -> Unit>(model, settings, snapshot, monitor) {
            {
                item {
                    RoutingCard(
                        settings = settings,
                        snapshot = snapshot,
                        onChannel = model::setReceiveChannel,
                        onPolyphony = model::setPolyphony,
                    )
                }
                item { MonitorCard(monitor) }
            }
        }

        if (wide) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each column has weight 1f, so the two columns split the row width evenly.
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), contentPadding = pad, verticalArrangement = spacing,
                    content = left)
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), contentPadding = pad, verticalArrangement = spacing,
                    content = right)
            }
        } else {
            // Both builders run against the same LazyListScope, so the narrow list holds the left
            // cards followed by the right cards. Keying on left and right rebuilds the combined
            // list whenever either half changes.
            val all = remember<LazyListScope.() -> Unit>(left, right) { { left(this); right(this) } }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = pad, verticalArrangement = spacing, content = all)
        }
    }
}

@Composable
private fun EngineStoppedCard(onStart: () -> Unit) {
    Section("Motor de audio parado") {
        Text("Eventos MIDI so sao processados com o motor ativo.", color = OxeColors.warn,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Iniciar motor de audio", style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun DevicesCard(
    supported: Boolean,
    ownUsbReader: Boolean,
    devices: List<MidiDeviceEntry>,
    onConnect: (Int) -> Unit,
    onDisconnect: (Int) -> Unit,
    onSlot: (Int, Int) -> Unit,
) {
    Section("Controladores MIDI") {
        if (!supported) {
            Text("Este aparelho nao suporta MIDI (sem servico MIDI e sem USB host).", color = OxeColors.danger)
            // return@Section leaves only the Section content lambda, so no device hints or rows
            // are drawn after the unsupported message.
            return@Section
        }
        if (ownUsbReader) {
            Text(
                "Este Android nao tem o servico MIDI: o app le teclados USB por conta propria. " +
                    "Ao conectar, permita o acesso ao dispositivo USB.",
                color = OxeColors.info,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (devices.isEmpty()) {
            Text("Nenhum dispositivo. Conecte o teclado via cabo OTG (USB).", color = OxeColors.textDim,
                style = MaterialTheme.typography.bodyMedium)
            return@Section
        }
        // Only devices with at least one output port are counted. The naming hint appears when
        // more than one such device exists or any device already has a slot. For example, a single
        // keyboard already set to slot 2 still shows the hint.
        val outputs = devices.count { it.outputPorts > 0 }
        if (outputs > 1 || devices.any { it.slot > 0 }) {
            Text(
                "Dois ou mais controladores: de um nome a cada um (Teclado 1, 2...) e, no editor do " +
                    "pad (aba TECLADO), escolha qual teclado toca cada parte.",
                color = OxeColors.info,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        devices.forEach { entry ->
            Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(entry.name, fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge)
                    // A connected device shows opened ports over total ports, such as "1/2". Any
                    // other state shows only the total.
                    val portsText = if (entry.state == MidiConnectionState.CONNECTED)
                        "${entry.openedPorts}/${entry.outputPorts}"
                    else entry.outputPorts.toString()
                    Text(
                        "${entry.typeLabel}  |  ${entry.manufacturer.ifBlank { "-" }}  |  portas de entrada: $portsText",
                        color = OxeColors.textDim, style = MaterialTheme.typography.bodyMedium,
                    )
                    // The when covers all four connection states, and each branch yields a text
                    // and colour pair that is destructured.
                    val (stateText, stateColor) = when (entry.state) {
                        MidiConnectionState.CONNECTED -> "CONECTADO" to OxeColors.ok
                        MidiConnectionState.CONNECTING -> "CONECTANDO..." to OxeColors.info
                        MidiConnectionState.FAILED -> "FALHOU" to OxeColors.danger
                        MidiConnectionState.DISCONNECTED -> "DESCONECTADO" to OxeColors.textDim
                    }
                    Text(stateText, color = stateColor, fontWeight = FontWeight.Bold)
                    // Slot chips appear only for devices with output ports. Slot 0 is the "Sem
                    // nome" chip, and each n from 1 to ControllerSlots.MAX gets its own chip. The
                    // selected chip is the one matching entry.slot.
                    if (entry.outputPorts > 0) {
                        ChipRow {
                            Chip(entry.slot == 0, "Sem nome") { onSlot(entry.id, 0) }
                            (1..ControllerSlots.MAX).forEach { n -> Chip(entry.slot == n, "Teclado $n") { onSlot(entry.id, n) } }
                        }
                    }
                }
                if (entry.outputPorts > 0) {
                    // A connected device gets the disconnect button. Any other state gets the
                    // connect button, which is disabled while the state is CONNECTING, so a second
                    // connect cannot be sent during that state.
                    if (entry.state == MidiConnectionState.CONNECTED) {
                        OutlinedButton(onClick = { onDisconnect(entry.id) }, modifier = Modifier.height(48.dp)) {
                            Text("DESCONECTAR")
                        }
                    } else {
                        Button(onClick = { onConnect(entry.id) }, modifier = Modifier.height(48.dp),
                            enabled = entry.state != MidiConnectionState.CONNECTING) {
                            Text("CONECTAR")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ActivityCard(s: MidiSnapshot, e: EngineSnapshot) {
    Section("Atividade") {
        Text("Canais", color = OxeColors.textDim,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        ChannelLeds(s.activityMask)
        Spacer(Modifier.height(10.dp))
        // A negative lastNote means no note has been recorded, so "-" is shown.
        InfoRow("Ultima nota", if (s.lastNote >= 0)
            "${MidiNotes.name(s.lastNote)} (${s.lastNote})  vel ${s.lastVelocity}" else "-")
        InfoRow("Vozes ativas", "${s.activeVoices} / ${s.polyphonyLimit}  (pico ${s.peakVoices})")
        InfoRow("Vozes roubadas", "${s.stolenVoices}", if (s.stolenVoices > 0) OxeColors.warn else null)
        InfoRow("Notas tocadas", "${s.notesOn}")
        InfoRow("Eventos MIDI processados", "${s.eventsProcessed}")
        InfoRow("Eventos descartados", "${e.midiDropped}", if (e.midiDropped > 0) OxeColors.danger else null)
        InfoRow("Fontes conectadas", "${s.openSources}")
        InfoRow("Pacotes MIDI recebidos (USB)", "${s.packetsRead}")
        // The latencies are in microseconds and are divided by 1000.0 to show milliseconds. For
        // example, 1534 µs shows as "1.53 ms". Locale.US keeps a dot as the decimal separator
        // whatever the device locale.
        InfoRow("MIDI -> motor (media)", "%.2f ms".format(Locale.US, e.midiLatencyAvgUs / 1000.0))
        InfoRow("MIDI -> motor (max)", "%.2f ms".format(Locale.US, e.midiLatencyMaxUs / 1000.0))
        // The estimate adds the average MIDI latency in ms to e.latencyMs when that value is not
        // null. For example, 1.5 + 10.0 gives "11.5 ms". A null latencyMs gives "-".
        val total = e.latencyMs?.let { "%.1f ms".format(Locale.US, e.midiLatencyAvgUs / 1000.0 + it) } ?: "-"
        InfoRow("Tecla -> som (estimado)", total, OxeColors.info)
        InfoRow("PANIC acionado", "${s.panics}")
    }
}

@Composable
private fun ChannelLeds(mask: Int) {
    // LedHold decide quais canais aparecem acesos a partir da mascara de atividade.
    val hold = remember { LedHold() }
    // The hold is read against System.nanoTime during composition, so a LED only goes dark when
    // something recomposes this composable after its 300 ms have passed. remember keeps the same
    // LedHold and its timestamps across recompositions.
    val visible = hold.update(mask, System.nanoTime())
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until 16) {
            // Infix and binds tighter than !=, so this tests whether bit i is set. Bit i is drawn
            // as channel i + 1.
            val on = visible and (1 shl i) != 0
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(14.dp).clip(CircleShape)
                        .background(if (on) OxeColors.ok else OxeColors.surfaceHigh)
                )
                Text("${i + 1}", color = OxeColors.textDim,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun ChannelCard(s: MidiSnapshot, settings: MidiSettings) {
    // A receive channel in 0..15 is used directly. Omni or any other out-of-range value falls back
    // to the lowest active channel in the mask, or to 0 if none is active. For example, a mask of
    // 0b1000 selects index 3, titled "canal 4".
    val ch = settings.receiveChannel.let { if (it in 0..15) it else firstActive(s) }
    // ch is always in 0..15 here, so channels must hold at least 16 entries.
    val ctrl = s.channels[ch]
    Section("Controles - canal ${ch + 1}") {
        InfoRow("Sustain (CC64)", if (ctrl.sustain) "PRESSIONADO" else "solto",
            if (ctrl.sustain) OxeColors.ok else null)
        // Adding 8192 maps -8192 to 0 and 8191 to 1 after dividing by 16383. A bend of 0 lands at
        // about 0.5, the bar's centre.
        ValueBar("Pitch Bend", (ctrl.pitchBend + 8192) / 16383f, "${ctrl.pitchBend}", centered = true)
        ValueBar("Modulation (CC1)", ctrl.modulation / 127f, "${ctrl.modulation}")
        ValueBar("Volume (CC7)", ctrl.volume / 127f, "${ctrl.volume}")
        ValueBar("Expression (CC11)", ctrl.expression / 127f, "${ctrl.expression}")
        // Pan is shown relative to 64, so 64 shows 0 and 0 shows -64.
        ValueBar("Pan (CC10)", ctrl.pan / 127f, "${ctrl.pan - 64}", centered = true)
        ValueBar("Aftertouch", ctrl.pressure / 127f, "${ctrl.pressure}")
        // The program number is shown counting from 1, so 0 displays as 1.
        InfoRow("Program Change", "${ctrl.program + 1}")
    }
}

private fun firstActive(s: MidiSnapshot): Int {
    // The loop returns the lowest set bit, meaning the lowest-numbered active channel.
    for (i in 0 until 16) if (s.activityMask and (1 shl i) != 0) return i
    return 0
}

@Composable
private fun ValueBar(label: String, fraction: Float, value: String, centered: Boolean = false) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, Modifier.weight(1f), color = OxeColors.textDim,
                style = MaterialTheme.typography.bodyMedium)
            Text(value, style = monoValue)
        }
        Spacer(Modifier.height(4.dp))
        BoxWithConstraints(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(OxeColors.surfaceHigh)) {
            // Clamping keeps an out-of-range fraction from drawing past either end of the track.
            val f = fraction.coerceIn(0f, 1f)
            if (centered) {
                // A centred bar spans from the midpoint to f on whichever side f falls. For
                // example, f = 0.2 starts at 0.2 with width 0.3, and f = 0.8 starts at 0.5 with
                // width 0.3.
                val start = minOf(f, 0.5f)
                val barWidth = kotlin.math.abs(f - 0.5f)
                Box(
                    Modifier.padding(start = maxWidth * start).width(maxWidth * barWidth)
                        .fillMaxHeight().background(OxeColors.accent)
                )
            } else {
                // An uncentred bar grows from the left edge to the fraction f.
                Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(OxeColors.accent))
            }
        }
    }
}

@Composable
private fun RoutingCard(settings: MidiSettings, snapshot: MidiSnapshot, onChannel: (Int) -> Unit, onPolyphony: (Int) -> Unit) {
    Section("Recepcao e polifonia") {
        Text("Canal de recepcao", color = OxeColors.textDim,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        ChipRow {
            // A negative receiveChannel means Omni, and choosing Omni sends -1.
            Chip(settings.receiveChannel < 0, "Omni") { onChannel(-1) }
            for (i in 0 until 16) {
                Chip(settings.receiveChannel == i, "${i + 1}") { onChannel(i) }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Polifonia maxima", color = OxeColors.textDim,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        ChipRow {
            // Only these four limits are offered. A stored polyphony with any other value leaves
            // no chip selected.
            for (p in listOf(16, 32, 64, 128)) {
                Chip(settings.polyphony == p, "$p vozes") { onPolyphony(p) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Ao atingir o limite, a voz mais antiga em release e roubada primeiro (fade de 5 ms, sem clique).",
            color = OxeColors.textDim, style = MaterialTheme.typography.bodyMedium,
        )
        // This value comes from the MIDI snapshot rather than from settings, so it shows the limit
        // the engine reports.
        InfoRow("Limite aplicado no motor", "${snapshot.polyphonyLimit}")
    }
}

@Composable
private fun MonitorCard(events: List<MidiMonitorEvent>) {
    Section("Monitor MIDI") {
        if (events.isEmpty()) {
            Text("Toque no teclado para ver os eventos.", color = OxeColors.textDim)
            return@Section
        }
        // Events are drawn in the order the list gives them, with no cap applied here.
        events.forEach { ev ->
            Text(ev.describe(), modifier = Modifier.padding(vertical = 2.dp), color = OxeColors.text, style = monoValue)
        }
    }
}

/**
 * 300,000,000 ns is 300 ms of hold.
 */
private const val HOLD_NS = 300_000_000L

/**
 * Segura a cor do LED por [HOLD_NS] após a última vez que o bit foi visto no bitmask.
 *
 * Não exposto publicamente.
 */
private class LedHold {

    /**
     * There is one timestamp per channel bit, and 0 means the bit has never been seen.
     */
    private val lastSeen = LongArray(16)

    /** Recebe o [mask] atual e retorna o bitmask estendido com o hold. */
    fun update(mask: Int, nowNs: Long): Int {
        var out = 0
        for (slot in 0 until 16) {
            val bit = 1 shl slot
            // Every bit present in the current mask refreshes its channel's timestamp to nowNs.
            if ((mask and bit) != 0) lastSeen[slot] = nowNs
            val seen = lastSeen[slot]
            // A bit stays lit while less than HOLD_NS has passed since it was last seen. For
            // example, a bit seen at t is lit at t + 200 ms and dark at t + 300 ms, because the
            // test is strict. Slots never seen stay dark.
            if (seen != 0L && nowNs - seen < HOLD_NS) out = out or bit
        }
        return out
    }
}
