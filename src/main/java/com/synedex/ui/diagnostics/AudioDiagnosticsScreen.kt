package com.synedex.ui.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.audio.AudioMath
import com.synedex.audio.EngineEvent
import com.synedex.audio.EngineSettings
import com.synedex.audio.EngineSnapshot
import com.synedex.audio.EngineState
import com.synedex.audio.EventLevel
import com.synedex.audio.OutputDevice
import com.synedex.audio.SampleRatePreference
import com.synedex.audio.StreamInfo
import com.synedex.audio.TestSignalSettings
import com.synedex.audio.ToneChannelMode
import com.synedex.diag.SessionSummary
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.InfoRow
import com.synedex.ui.components.Section
import com.synedex.ui.stage.LabeledSlider
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Aba AUDIO: versao completa (demo), motor, saida e stream, buffer, telemetria, tom de teste,
 * fone, diagnostico do show e eventos do motor.
 */
@Composable
fun AudioDiagnosticsScreen(model: AudioDiagnosticsViewModel = viewModel()) {
    val settings by model.settings.collectAsStateWithLifecycle()
    val signal by model.signal.collectAsStateWithLifecycle()
    val wantsRunning by model.wantsRunning.collectAsStateWithLifecycle()
    val devices by model.devices.collectAsStateWithLifecycle()
    val snapshot by model.snapshot.collectAsStateWithLifecycle()
    val events by model.events.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { DemoCard() }
        item { EngineCard(snapshot.state, wantsRunning, busy, model::toggleEngine) }
        item { OutputCard(devices, settings, busy, model::selectDevice, model::applySettings) }
        item { BufferCard(snapshot.stream, snapshot.autoBufferTuning, busy, model::setBufferBursts, model::setAutoBuffer) }
        item { TelemetryCard(snapshot) }
        item { ToneCard(model, signal) }
        item { MonitorCard() }
        item { ShowDiagnostics() }
        item { EventsCard(events) }
    }
}

@Composable
private fun EngineCard(state: EngineState, wantsRunning: Boolean, busy: Boolean, onToggle: () -> Unit) {
    Section("Motor de audio") {
        val color = when (state) {
            EngineState.RUNNING -> OxeColors.ok
            EngineState.STOPPED -> if (wantsRunning) OxeColors.danger else OxeColors.textDim
            else -> OxeColors.warn
        }
        InfoRow("Estado", state.name, color)
        // Disabled while a previous engine call is still running.
        Button(onClick = onToggle, enabled = !busy, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(if (wantsRunning) "PARAR MOTOR" else "INICIAR MOTOR")
        }
    }
}

@Composable
private fun OutputCard(
    devices: List<OutputDevice>,
    settings: EngineSettings,
    busy: Boolean,
    onSelect: (Int) -> Unit,
    onApply: (EngineSettings) -> Unit,
) {
    Section("Saida e stream") {
        // Device 0 is the system default, which the app falls back to when a device goes away.
        Chip(settings.deviceId == 0, "Padrao do sistema") { if (!busy) onSelect(0) }
        devices.forEach { d ->
            Chip(settings.deviceId == d.id, "${d.typeLabel}: ${d.productName} (${d.maxChannels} canais)") {
                if (!busy) onSelect(d.id)
            }
        }
        Text("Taxa de amostragem", color = OxeColors.textDim)
        ChipRow {
            SampleRatePreference.entries.forEach { r ->
                Chip(settings.sampleRate == r, if (r == SampleRatePreference.NATIVE) "Nativa" else "${r.hz} Hz") {
                    if (!busy) onApply(settings.copy(sampleRate = r))
                }
            }
        }
        Text("Bursts ao abrir o stream", color = OxeColors.textDim)
        ChipRow {
            (1..4).forEach { n ->
                Chip(settings.initialBufferBursts == n, "$n") { if (!busy) onApply(settings.copy(initialBufferBursts = n)) }
            }
        }
        SwitchRow("Modo exclusivo (menor latencia)", settings.preferExclusive) {
            if (!busy) onApply(settings.copy(preferExclusive = it))
        }
    }
}

@Composable
private fun BufferCard(
    stream: StreamInfo,
    autoBuffer: Boolean,
    busy: Boolean,
    onBursts: (Int) -> Unit,
    onAuto: (Boolean) -> Unit,
) {
    Section("Buffer") {
        InfoRow("Buffer", "${stream.bufferBursts} bursts, ${stream.bufferSizeFrames} frames (%.1f ms)".format(stream.bufferMillis))
        InfoRow("Burst", "${stream.framesPerBurst} frames (%.1f ms)".format(stream.burstMillis))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy && stream.bufferBursts > 1, onClick = { onBursts(stream.bufferBursts - 1) }) {
                Text(text = "- 1 burst")
            }
            OutlinedButton(enabled = !busy, onClick = { onBursts(stream.bufferBursts + 1) }) {
                Text(text = "+ 1 burst")
            }
        }
        SwitchRow("Ajuste automatico do buffer", autoBuffer, onAuto)
    }
}

@Composable
private fun TelemetryCard(s: EngineSnapshot) {
    val holdLeft = remember { PeakHold() }
    val holdRight = remember { PeakHold() }
    val now = System.nanoTime()
    val left = holdLeft.update(AudioMath.linearToDb(s.peakLeft).toFloat(), now)
    val right = holdRight.update(AudioMath.linearToDb(s.peakRight).toFloat(), now)
    val st = s.stream
    Section("Telemetria") {
        InfoRow("Stream", "${st.api} ${st.sharingMode} ${st.performanceMode}" + if (st.mmapUsed == true) " MMAP" else "")
        InfoRow("Formato", "${st.sampleRate} Hz, ${st.channelCount} canais, " + if (st.isFloat) "float" else "16 bits")
        InfoRow("Latencia", s.latencyMs?.let { "%.1f ms".format(it) } ?: "-")
        InfoRow("CPU media / pico", "${(s.cpuLoadAverage * 100).roundToInt()}% / ${(s.cpuLoadPeak * 100).roundToInt()}%",
            if (s.cpuLoadPeak > 0.8) OxeColors.warn else null)
        InfoRow("Xruns stream / sessao", "${s.streamXruns ?: "-"} / ${s.sessionXruns}",
            if (s.sessionXruns > 0) OxeColors.danger else null)
        InfoRow("Reinicios", "${s.restartCount}", if (s.restartCount > 0) OxeColors.warn else null)
        InfoRow("Callbacks", "${s.callbackCount} (${s.lastCallbackFrames} / max ${s.maxCallbackFrames} frames)")
        InfoRow("Ultimo callback", s.msSinceLastCallback?.let { "ha $it ms" } ?: "-")
        InfoRow("Amostras invalidas / clipadas", "${s.nonFiniteSamples} / ${s.clippedSamples}",
            if (s.nonFiniteSamples + s.clippedSamples > 0) OxeColors.warn else null)
        InfoRow("Comandos perdidos", "${s.droppedCommands}")
        InfoRow("Rodando ha", SessionSummary.durationLabel(s.runningForMs))
        InfoRow("Pico L / R", "%.1f / %.1f dB".format(left, right), if (maxOf(left, right) > -1f) OxeColors.danger else null)
        InfoRow("MIDI recebidos / perdidos", "${s.midiReceived} / ${s.midiDropped}")
        InfoRow("Latencia MIDI media / max", "${s.midiLatencyAvgUs} / ${s.midiLatencyMaxUs} us")
    }
}

@Composable
private fun ToneCard(model: AudioDiagnosticsViewModel, signal: TestSignalSettings) {
    Section("Tom de teste e carga") {
        SwitchRow("Tom de teste", signal.toneEnabled, model::setToneEnabled)
        LabeledSlider("Frequencia", AudioMath.frequencyToSlider(signal.frequencyHz), "${signal.frequencyHz.roundToInt()} Hz") {
            model.setToneFrequency(AudioMath.sliderToFrequency(it))
        }
        LabeledSlider("Nivel", signal.levelDb, "${signal.levelDb.roundToInt()} dB", -60f..0f) {
            model.setToneLevelDb(it.roundToInt().toFloat())
        }
        ChipRow {
            ToneChannelMode.entries.forEach { m ->
                val label = when (m) {
                    ToneChannelMode.BOTH -> "L + R"
                    ToneChannelMode.LEFT -> "So L"
                    ToneChannelMode.RIGHT -> "So R"
                }
                Chip(signal.channelMode == m, label) { model.setChannelMode(m) }
            }
        }
        // An engine without load voices offers none.
        if (model.maxLoadVoices > 0) {
            LabeledSlider(
                "Vozes de carga (CPU)", signal.loadVoices.toFloat(), "${signal.loadVoices} / ${model.maxLoadVoices}",
                0f..model.maxLoadVoices.toFloat(),
            ) { model.setLoadVoices(it.roundToInt()) }
        }
    }
}

@Composable
private fun EventsCard(events: List<EngineEvent>) {
    val time = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    Section("Eventos do motor") {
        if (events.isEmpty()) Text("Nenhum evento ainda.", color = OxeColors.textDim)
        // Newest first, as the view model keeps them.
        events.forEach { e ->
            Text(
                "${time.format(Date(e.wallClockMs))} ${e.message}",
                color = when (e.level) {
                    EventLevel.ERROR -> OxeColors.danger
                    EventLevel.WARNING -> OxeColors.warn
                    EventLevel.INFO -> OxeColors.textDim
                },
                style = monoValue.copy(fontSize = 12.sp),
            )
        }
    }
}

/** A label and a switch; the whole row toggles. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = OxeColors.text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Segura o pico por 1,5 s; depois cai no maximo 3 dB a cada chamada.
 */
private class PeakHold {
    private var valueDb = -96f
    private var sinceNanos = 0L

    fun update(db: Float, nowNanos: Long): Float {
        if (db >= valueDb) {
            valueDb = db
            sinceNanos = nowNanos
        } else if (nowNanos - sinceNanos > 1_500_000_000L) {
            valueDb = maxOf(db, valueDb - 3f)
        }
        return valueDb
    }
}
