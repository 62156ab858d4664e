/*
 * Renders the headphone-monitor settings card. It collects the settings, the engine snapshot and
 * the device list from MonitorViewModel, and every control writes back a whole copy of the current
 * settings through model.set. Mode chips pick a MonitorMode, and a status line explains the
 * routing for that mode and the current device. The volume, mix and playback-routing controls
 * appear only while the mode is not Off.
 */
package com.synedex.ui.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.audio.OutputDevice
import com.synedex.monitor.MonitorMode
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.Section
import com.synedex.ui.theme.OxeColors
import kotlin.math.log10
import kotlin.math.roundToInt

@Composable
fun MonitorCard(model: MonitorViewModel = viewModel()) {
    val settings by model.settings.collectAsStateWithLifecycle()
    val snapshot by model.snapshot.collectAsStateWithLifecycle()
    // Read so the card recomposes (and re-queries the current device) when the device list changes.
    val devices = model.devices.collectAsStateWithLifecycle().value
    val device: OutputDevice? = model.currentDevice()

    Section(title = "Saida do fone (clique e guia)") {
        Text(
            "Manda o clique do metronomo, os pads de audio marcados \"Fone\" e, se quiser, o playback so para o " +
                "seu fone, sem sair na caixa. A gravacao pega so a caixa (sem o clique).",
            color = OxeColors.textDim,
            style = MaterialTheme.typography.bodySmall,
        )
        ChipRow {
            MonitorMode.entries.forEach { m ->
                Chip(settings.mode == m, m.label, onClick = {
                    model.set(settings.copy(mode = m))
                })
            }
        }

        // Branch order matters: Off is checked first. A FourOut choice on a device with fewer than
        // 4 channels then warns even if the snapshot reports the monitor active. A null device
        // counts as 2 channels, so FourOut with no known device always lands on the warning.
        val (statusText, statusColor) = when {
            settings.mode == MonitorMode.Off ->
                "Clique e guia saem na caixa." to OxeColors.textDim
            settings.mode == MonitorMode.FourOut && (device?.maxChannels ?: 2) < 4 ->
                "A saida atual (${device?.productName?.ifBlank { device.typeLabel } ?: "do aparelho"}) tem " +
                    "${device?.maxChannels ?: 2} canais: o fone 3-4 precisa de uma interface com 4 saidas. " +
                    "Enquanto isso, tudo continua na caixa." to OxeColors.warn
            snapshot.monitorActive && settings.mode == MonitorMode.FourOut ->
                "Ativo: caixa nas saidas 1-2, fone nas saidas 3-4 da interface." to OxeColors.ok
            snapshot.monitorActive ->
                "Ativo: lado esquerdo = caixa (som em mono), lado direito = fone. " +
                    "Use um cabo Y (P2 para 2 P10) ou as saidas L/R separadas da interface." to OxeColors.ok
            else ->
                "Aguardando o motor de audio (toque em INICIAR MOTOR se estiver parado)." to OxeColors.textDim
        }
        Text(statusText, color = statusColor)

        if (settings.mode != MonitorMode.Off) {
            // Level is a linear gain shown in whole decibels, 20·log10(level): 1.0 shows "+0", 0.5
            // shows "-6" and the slider maximum 2.0 shows "+6". Zero or below shows "-inf" because
            // log10 would give negative infinity or NaN there.
            val db = if (settings.level <= 0f) "-inf" else "%+.0f".format(20f * log10(settings.level))
            Text("Volume do fone: ${db} dB", color = OxeColors.textDim)
            Slider(
                value = settings.level,
                onValueChange = { model.set(settings.copy(level = (it * 20).roundToInt() / 20f)) },
                valueRange = 0f..2f,
            )
            Text(
                "Musica no fone: ${(settings.mixSend * 100).roundToInt()}% (0 = so clique e guia)",
                color = OxeColors.textDim,
            )
            // With no valueRange given, Slider uses its default 0..1, so mixSend is a fraction
            // shown above as a percent. It snaps to 0.05 like the volume, so 0.55 shows 55%.
            Slider(
                value = settings.mixSend,
                onValueChange = { model.set(settings.copy(mixSend = (it * 20).roundToInt() / 20f)) },
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Playback das musicas vai para o fone (guia)", modifier = Modifier.weight(1f))
                // Only trackToMonitor changes here; every other field is copied from the latest
                // collected settings.
                Switch(
                    checked = settings.trackToMonitor,
                    onCheckedChange = { model.set(settings.copy(trackToMonitor = it)) },
                )
            }
            Text(
                "Pads de audio: escolha \"Fone (monitor)\" no ⚙ da barra AUDIOS para cada pad que deve tocar so no fone.",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
