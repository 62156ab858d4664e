package com.synedex.ui.setlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.audio.EngineState
import com.synedex.ui.stage.StatusChip
import com.synedex.ui.theme.OxeColors
import java.util.Locale
import kotlin.math.max

// Tela ao vivo: status do audio/MIDI/bateria, musica atual, faixas, pads e navegacao da setlist.
@Composable
fun LiveScreen(vm: SetlistViewModel, onPanic: () -> Unit, onExit: () -> Unit) {
    val setlist by vm.current.collectAsStateWithLifecycle()
    val songIndex by vm.songIndex.collectAsStateWithLifecycle()
    val bank by vm.bank.collectAsStateWithLifecycle()
    val activePad by vm.activePad.collectAsStateWithLifecycle()
    val favoritePads by vm.favorites.collectAsStateWithLifecycle()
    val metronome by vm.metronome.collectAsStateWithLifecycle()
    val track by vm.track.collectAsStateWithLifecycle()
    val stage by vm.snapshot.collectAsStateWithLifecycle()
    val engineSnap by vm.engineSnapshot.collectAsStateWithLifecycle()
    val master by vm.master.collectAsStateWithLifecycle()
    val transpose by vm.transpose.collectAsStateWithLifecycle()
    val nextReady by vm.nextReady.collectAsStateWithLifecycle()
    val midiConnected by vm.midiConnected.collectAsStateWithLifecycle()
    val battery by vm.battery.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    // This survives rotation and recreation, so the screen stays locked after a configuration
    // change. While it is true, the back handler swallows the press instead of exiting.
    var overlay by rememberSaveable { mutableStateOf(false) }
    val view = LocalView.current
    // Mantem a tela acesa enquanto o modo ao vivo estiver aberto.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        // On leaving the screen, this resets to false regardless of the value the view had before.
        onDispose { view.keepScreenOn = false }
    }

    // Voltar sai da tela, exceto com a tela travada.
    BackHandler { if (!overlay) onExit() }

    // Nivel do medidor: pico das faixas, com queda suave.
    val level = remember { mutableFloatStateOf(0f) }
    // The key is the snapshot itself, so this runs once for each new snapshot that differs from
    // the last, not on a timer. The decay is therefore per update: with a peak of 0.5 followed by
    // silent snapshots, the level goes 0.5, 0.4, 0.32. Empty partPeaks count as 0, so the meter
    // only falls.
    LaunchedEffect(stage) {
        val peak = stage.partPeaks.maxOrNull() ?: 0f
        level.floatValue = maxOf(peak, level.floatValue * 0.8f)
    }

    // getOrNull keeps an out-of-range index from throwing. A missing current song shows
    // placeholders, and a missing next song disables the next button.
    val songs = setlist?.songs ?: emptyList()
    val current = songs.getOrNull(songIndex)
    val next = songs.getOrNull(songIndex + 1)
    // The non-null check on bankId matters because a song with no bank and no loaded bank would
    // otherwise compare null == null and show green.
    val localActive = current?.bankId != null && current.bankId == bank?.id

    Box(modifier = Modifier.fillMaxSize().background(OxeColors.background), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // === Barra de cabecalho: saida, status, travar, panic ===
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onExit,
                    modifier = Modifier.height(44.dp),
                ) { Text("< Inicio", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusChip(
                        if (engineSnap.state == EngineState.RUNNING) "AUDIO OK" else "AUDIO PARADO",
                        if (engineSnap.state == EngineState.RUNNING) OxeColors.ok else OxeColors.danger,
                    )
                    // Only the first connected device is named, cut to 14 characters.
                    StatusChip(
                        if (midiConnected.isEmpty()) "SEM MIDI" else "MIDI ${midiConnected.first().take(14)}",
                        if (midiConnected.isEmpty()) OxeColors.warn else OxeColors.ok,
                    )
                    if (stage.sustain) StatusChip("SUSTAIN", OxeColors.info)
                    if (stage.limiting) StatusChip("LIMITADOR", OxeColors.danger)
                    // cpuLoadAverage is a fraction, so 0.82 shows "CPU 82%" and turns red above
                    // 0.75. Locale.US keeps the digits and separators the same on every device
                    // locale.
                    StatusChip(
                        "CPU ${"%.0f".format(Locale.US, engineSnap.cpuLoadAverage * 100)}%",
                        if (engineSnap.cpuLoadAverage > 0.75) OxeColors.danger else OxeColors.textDim,
                    )
                    // This is a plain call, not observed state, so the figure only refreshes when
                    // something else recomposes the screen.
                    StatusChip("RAM ${"%.0f".format(Locale.US, vm.residentMb())} MB", OxeColors.textDim)
                    // A negative percent hides the battery chip, but the temperature chip is still
                    // shown when there is a reading.
                    battery?.let { b ->
                        if (b.percent >= 0) {
                            StatusChip(
                                "BAT ${b.percent}%${if (b.charging) "+" else ""}",
                                if (b.low) OxeColors.danger else OxeColors.textDim,
                            )
                        }
                        b.temperatureC?.let {
                            StatusChip("%.0f°C".format(Locale.US, it), if (b.hot) OxeColors.danger else OxeColors.textDim)
                        }
                    }
                }
                OutlinedButton(
                    onClick = { overlay = true },
                    modifier = Modifier.height(44.dp),
                ) { Text("Travar", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                PanicButton(onPanic)
            }
            Spacer(Modifier.height(6.dp))
            // === Area central: musica atual, faixas e pads ===
            // Espacamento proporcional a largura disponivel.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The gap is 1.2% of the width, with a minimum of 6dp. At 800dp it is 9.6dp; at
                // 400dp it would be 4.8dp, so 6dp is used. The column weights 33, 32 and 35 add up
                // to 100.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(maxOf(6.dp, maxWidth * 0.012f)),
                ) {
                    // Coluna esquerda: detalhes da musica atual + metronomo.
                    Column(
                        modifier = Modifier.weight(33f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Verde quando o banco da musica esta carregado, amarelo quando falta.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth()
                                .background((if (localActive) OxeColors.ok else OxeColors.warn).copy(alpha = 0.14f))
                                .padding(8.dp),
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    text = "MUSICA ${songIndex + 1}/${songs.size}",
                                    color = OxeColors.textDim,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = current?.name ?: "Nenhuma musica",
                                    fontWeight = FontWeight.Bold,
                                    color = OxeColors.text,
                                    fontSize = 30.sp,
                                    lineHeight = 34.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // With no current song, this shows only a dash instead of the bank
                                // and transposition.
                                Text(
                                    text = current?.let {
                                        "Banco: ${it.bankName}  •  Transposicao: $transpose st" +
                                            (if (localActive) "" else "  —  falta o banco aqui")
                                    } ?: "—",
                                    color = if (localActive) OxeColors.ok else OxeColors.warn,
                                    style = MaterialTheme.typography.labelLarge,
                                    fontSize = 15.sp,
                                    maxLines = 3,
                                )
                            }
                        }
                        Box(modifier = Modifier.background(OxeColors.surfaceHigh).padding(6.dp)) {
                            // Each destination callback passes the other flag's current value, so
                            // switching one output leaves the other as it was.
                            com.synedex.ui.metro.MetronomeStrip(
                                state = metronome,
                                onToggle = vm::toggleMetronome,
                                onBpmChange = vm::setMetroBpm,
                                onTap = vm::tapTempo,
                                onBeatsChange = vm::setMetroBeats,
                                onSubdivisionChange = vm::setMetroSubdivision,
                                onVolumeChange = vm::setMetroVolume,
                                onSoundChange = vm::setMetroSound,
                                onDestMidiChange = { v -> vm.setMetroDestination(v, metronome.destFonesEnabled) },
                                onDestFonesChange = { v -> vm.setMetroDestination(metronome.destMidiEnabled, v) },
                            )
                        }
                    }
                    // Coluna central: medidor de nivel + faixas ao vivo.
                    Column(
                        modifier = Modifier.weight(32f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Box(Modifier.fillMaxWidth().height(14.dp).background(OxeColors.surfaceHigh)) {
                            // The width fraction is clamped because the level can go above 1 when
                            // peaks exceed full scale. Without the clamp, the bar would ask for
                            // more than the full track.
                            Box(
                                Modifier.fillMaxWidth(level.floatValue.coerceIn(0f, 1f)).fillMaxHeight()
                                    .background(if (stage.limiting) OxeColors.danger else OxeColors.ok)
                            )
                        }
                        // The level is floored at 1e-4 so silence reads -80 dB instead of minus
                        // infinity. For example, 0.5 shows -6 dB and 1.0 shows +0 dB. A level
                        // above 1 prints a positive value because "%+" always writes the sign.
                        Text(
                            "${"%+.0f".format(Locale.US, 20.0 * kotlin.math.log10(max(level.floatValue.toDouble(), 1e-4)))} dB",
                            color = OxeColors.textDim,
                            fontSize = 11.sp,
                        )
                        // These lambdas capture the songIndex of the current composition, so each
                        // action targets the song on screen when it was drawn.
                        com.synedex.ui.audio.LiveTrackStrip(
                            state = track,
                            onTogglePlayback = { vm.toggleTrackPlayback(songIndex) },
                            onTogglePart = vm::toggleTrackPart,
                            onVolumeChange = vm::setTrackVolume,
                            onPan = vm::setTrackPan,
                            onSelectorGain = vm::setTrackSelectorGain,
                            onRemix = { vm.reapplyStemMix(songIndex) },
                            onSeek = { vm.seekTrack(songIndex, it) },
                            onSegmentMarkA = { vm.markSegmentA(songIndex) },
                            onSegmentMarkB = { vm.markSegmentB(songIndex) },
                            onSegmentLoad = { a, b -> vm.setSegment(songIndex, a, b) },
                            onSegmentClear = { vm.clearSegment() },
                            onSegmentAuto = { vm.applyAutoSegment(songIndex) },
                            modifier = Modifier.fillMaxWidth().weight(0.9f),
                        )
                    }
                    // Coluna direita: pads favoritos, com o pad ativo destacado.
                    Column(
                        modifier = Modifier.weight(35f).fillMaxHeight()
                            .background(OxeColors.surfaceHigh.copy(alpha = 0.55f)).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "PADS AO VIVO",
                            color = OxeColors.text,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                        )
                        favoritePads.forEachIndexed { index, pad ->
                            Text(
                                text = "${index + 1}. ${pad ?: "(vazio)"}",
                                color = when {
                                    // The active check comes before the null check, so an active
                                    // slot shows green even when it is empty. The label is
                                    // 1-based, while activePad is compared with the 0-based index.
                                    activePad == index -> OxeColors.ok
                                    pad == null -> OxeColors.textDim
                                    else -> OxeColors.text
                                },
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // === Rodape: navegacao de musica ===
            // Anterior / proxima; o botao da proxima mostra se ela ja esta carregada.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // This is disabled on the first song so the index never goes below zero.
                Button(
                    onClick = vm::previous,
                    modifier = Modifier.weight(1f).height(72.dp),
                    enabled = songIndex > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = OxeColors.surfaceHigh, contentColor = OxeColors.text),
                ) {
                    Text("◀  ANTERIOR", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                // This is disabled on the last song. The caption tells whether the next song is
                // already loaded or will load on the switch.
                Button(
                    onClick = vm::next,
                    modifier = Modifier.weight(1.4f).height(72.dp),
                    enabled = next != null,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("PROXIMA  ▶", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        if (next != null) {
                            Text(
                                "${next.name}${if (nextReady) "  (pronta)" else "  (carrega ao trocar)"}",
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        } else {
                            Text("fim da setlist", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // This is placed after the Column inside the Box, so the lock layer draws above all the
        // live controls.
        if (overlay) {
            LockOverlay(
                onPanic = onPanic,
                onUnlock = { overlay = false },
            )
        }
    }
    // The dialog stays up while a message is set. Both the OK button and an outside dismiss clear
    // it through the view model.
    message?.let {
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = {
                TextButton(onClick = vm::dismissMessage) { Text("OK") }
            },
            text = { Text(it) },
        )
    }
}
