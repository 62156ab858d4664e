/*
 * Builds the live performance screen from the flows exposed by SetlistViewModel, so every change
 * in setlist, bank, pad, engine, battery or message state recomposes it, and every button sends
 * its action back through a vm call. A header row shows status chips between the exit, lock and
 * panic buttons. The central area holds a song list on wide screens, the current song and its
 * pads, playback, favourites, cues, metronome, recording, transpose and a mixer. A footer moves
 * between songs. The local overlay flag ties the lock layer to the back handler, and a disposable
 * effect keeps the display awake only while this screen is in composition.
 */
package com.synedex.ui.setlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.audio.EngineState
import com.synedex.setlist.Song
import com.synedex.setlist.TrackController
import com.synedex.setlist.TrackStart
import com.synedex.setlist.TrackState
import com.synedex.stage.Fader
import com.synedex.stage.PadColors
import com.synedex.ui.components.MetronomeBar
import com.synedex.ui.cues.CueBar
import com.synedex.ui.recording.RecordBar
import com.synedex.ui.stage.StatusChip
import com.synedex.ui.stage.ToggleBox
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale

// Tela ao vivo: status do audio/MIDI/bateria, musica atual, faixas, pads e navegacao da setlist.
@Composable
fun LiveScreen(vm: SetlistViewModel, onPanic: () -> Unit, onClose: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the readers below.
    val setlist by vm.current.collectAsStateWithLifecycle()
    val songIndex by vm.songIndex.collectAsStateWithLifecycle()
    val banks by vm.banks.collectAsStateWithLifecycle()
    val bank by vm.bank.collectAsStateWithLifecycle()
    val pad by vm.activePad.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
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
    // rememberSaveable keeps the lock state across configuration changes such as rotation, so a
    // locked screen stays locked.
    var overlay by rememberSaveable { mutableStateOf(false) }
    // The hosting View is needed because keepScreenOn is a View flag rather than a Compose
    // modifier.
    val view = LocalView.current
    // Mantem a tela acesa enquanto o modo ao vivo estiver aberto.
    DisposableEffect(Unit) {
        // With the Unit key this effect runs once on entry, and onDispose clears the flag when the
        // screen leaves composition.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Voltar sai da tela, exceto com a tela travada.
    BackHandler { if (!overlay) onClose() }

    // Nivel do medidor: pico das faixas, com queda suave.
    val level = remember { mutableFloatStateOf(0f) }
    // Keyed on the snapshot, so the decay advances once per new snapshot, not per unit of time.
    // Example: level 0.5 and a new peak of 0.2 gives max(0.2, 0.4) = 0.4, then 0.32 on the next
    // quiet snapshot.
    LaunchedEffect(stage) {
        // An empty peak list makes maxOrNull return null, which counts as silence.
        val peak = stage.partPeaks.maxOrNull() ?: 0f
        level.floatValue = maxOf(peak, level.floatValue * 0.8f)
    }

    // getOrNull keeps an out-of-range index from throwing. A missing current song shows
    // placeholders, and a missing next song disables the next button. An index outside the
    // setlist gives a null song, which skips the pad section and the deleted-bank message.
    val songs = setlist?.songs ?: emptyList()
    val song = songs.getOrNull(songIndex)
    val next = songs.getOrNull(songIndex + 1)
    // Both ids must match and the song's id must be non-null, so a song without a bank, or no
    // loaded bank, never counts as active.
    val localActive = song?.bankId != null && song.bankId == bank?.id

    // The Box lets the lock overlay, drawn after the Column, sit on top of the whole screen.
    Box(modifier = Modifier.fillMaxSize().background(OxeColors.background), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // === Barra de cabecalho: saida, status, travar, panic ===
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.height(44.dp),
                ) { Text("< Inicio", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                // weight(1f) gives the chips whatever width the buttons leave, and horizontal
                // scrolling keeps them reachable when they do not fit.
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only EngineState.RUNNING counts as working audio; every other engine state
                    // shows the red chip.
                    StatusChip(
                        if (engineSnap.state == EngineState.RUNNING) "AUDIO OK" else "AUDIO PARADO",
                        if (engineSnap.state == EngineState.RUNNING) OxeColors.ok else OxeColors.danger,
                    )
                    // Only the first connected device is named, cut to 14 characters, even when
                    // several are connected.
                    StatusChip(
                        if (midiConnected.isEmpty()) "SEM MIDI" else "MIDI ${midiConnected.first().take(14)}",
                        if (midiConnected.isEmpty()) OxeColors.warn else OxeColors.ok,
                    )
                    if (stage.sustain) StatusChip("SUSTAIN", OxeColors.info)
                    if (stage.limiting) StatusChip("LIMITADOR", OxeColors.danger)
                    // The load is treated as a fraction and printed as a whole percent with US
                    // formatting. Example: 0.8 prints "CPU 80%" in the danger colour, because it
                    // is above 0.75.
                    StatusChip(
                        "CPU ${"%.0f".format(Locale.US, engineSnap.cpuLoadAverage * 100)}%",
                        if (engineSnap.cpuLoadAverage > 0.75) OxeColors.danger else OxeColors.textDim,
                    )
                    // residentMb() is a plain call, not a flow, so this number only refreshes when
                    // something else recomposes this row.
                    StatusChip("RAM ${"%.0f".format(Locale.US, vm.residentMb())} MB", OxeColors.textDim)
                    // A negative percent hides the chip, and "+" marks charging. Example: 42 while
                    // charging shows "BAT 42%+", red only when low is set.
                    battery?.let { b ->
                        if (b.percent >= 0) {
                            StatusChip(
                                "BAT ${b.percent}%${if (b.charging) "+" else ""}",
                                if (b.low) OxeColors.danger else OxeColors.textDim,
                            )
                        }
                        // The temperature chip appears only when a reading exists and is printed
                        // without decimals.
                        b.temperatureC?.let {
                            StatusChip("%.0f°C".format(Locale.US, it), if (b.hot) OxeColors.danger else OxeColors.textDim)
                        }
                    }
                }
                // Setting the flag both draws the lock overlay and makes the back handler ignore
                // presses.
                OutlinedButton(
                    onClick = { overlay = true },
                    modifier = Modifier.height(44.dp),
                ) { Text("Travar", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                PanicButton(onPanic)
            }
            Spacer(Modifier.height(6.dp))
            // === Area central: lista da setlist, musica atual, pads, playback e mixer ===
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The screen counts as wide at 720 dp and above, and the song list then takes 28%
                // of the width. Example: 1000 dp gives a 280 dp list. On narrower screens only the
                // footer buttons change songs.
                val wide = maxWidth >= 720.dp
                val listWidth = maxWidth * 0.28f
                Row(Modifier.fillMaxSize()) {
                    if (wide) {
                        // Tapping a row jumps straight to that index through goToSong.
                        SongList(songs, songIndex, Modifier.width(listWidth).fillMaxHeight(), { vm.goToSong(it) })
                        Spacer(Modifier.width(8.dp))
                    }
                    // The song area takes the remaining width and scrolls vertically, because
                    // pads, bars and mixer rows can be taller than the space left.
                    Column(modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                        SongHeader(song, songIndex, songs.size)
                        // Verde quando o banco da musica esta carregado, amarelo quando falta. With
                        // no current song, this line is left out.
                        song?.let {
                            // The bank name is looked up by the song's bankId among all known
                            // banks, falling back to "—" when none has that id. The warning suffix
                            // depends only on whether that bank is the one currently loaded.
                            Text(
                                text = "Banco: ${banks.firstOrNull { b -> b.id == it.bankId }?.name ?: "—"}  •  Transposicao: $transpose st" +
                                    (if (localActive) "" else "  —  falta o banco aqui"),
                                color = if (localActive) OxeColors.ok else OxeColors.warn,
                                style = MaterialTheme.typography.labelLarge,
                                fontSize = 15.sp,
                                maxLines = 3,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // A song with a bankId always gets its pad section, even when that bank is
                        // not loaded. A song with no bankId gets the message in the else branch
                        // instead.
                        if (song != null && song.bankId != null) {
                        // Bank names and colours are used only while the song's bank is loaded;
                        // otherwise the list is empty and each pad falls back to "Pad N" with
                        // colour 0.
                        val pads = if (localActive) bank?.pads.orEmpty() else emptyList()
                        // Pads principal e secundário (li ao vivo) + resto embaixo.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Without a loaded bank the label falls back to a 1-based number.
                            // Example: mainPad 2 shows "Pad 3".
                            val mainName = pads.getOrNull(song.mainPad)?.name ?: "Pad ${song.mainPad + 1}"
                            BigPad(
                                label = "PRINCIPAL",
                                name = mainName,
                                color = pads.getOrNull(song.mainPad)?.color ?: 0,
                                active = pad == song.mainPad && localActive,
                                onClick = { vm.playPad(song.mainPad) },
                                modifier = Modifier.weight(1f)
                            )
                            // The second big pad appears only when the song sets hasSecond.
                            if (song.hasSecond) {
                                val secName = pads.getOrNull(song.secondPad)?.name ?: "Pad ${song.secondPad + 1}"
                                BigPad(
                                    label = "SECUNDARIO",
                                    name = secName,
                                    color = pads.getOrNull(song.secondPad)?.color ?: 0,
                                    active = pad == song.secondPad && localActive,
                                    onClick = { vm.playPad(song.secondPad) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                        // Demais pads do banco (apoio) em faixa horizontal compacta.
                        val others = pads.withIndex().filter { (i, p) -> p.isEmpty.not() && i != song.mainPad && i != song.secondPad }
                        // Each remaining pad keeps its bank index from withIndex, so playPad
                        // receives the bank position and not the strip position. Empty pads and
                        // the two big pads' indices are left out.
                        if (others.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                others.forEach { ip ->
                                    val (i, pp) = ip
                                    // The label uses the 1-based index plus the name. SmallPad
                                    // cuts it to 22 characters.
                                    SmallPad("${i + 1} ${pp.name}", active = pad == i, onClick = { vm.playPad(i) })
                                }
                            }
                        }
                        } else if (song != null) {
                            Text(
                                "O banco desta musica foi apagado: edite a musica na aba SETLIST.",
                                color = OxeColors.danger
                            )
                        }

                        // The playback row appears only when the track state has a file, while its
                        // timing comes from the stage snapshot.
                        if (track.file != null) {
                            Spacer(Modifier.height(8.dp))
                            PlaybackRow(track, stage.trackActive, stage.trackArmed, stage.trackElapsedMs,
                                onPlay = vm::playTrack,
                                onStop = vm::stopTrack)
                        }

                        if (favorites.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text("FAVORITOS", color = OxeColors.textDim, style = monoValue)
                            Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                favorites.forEach { fav ->
                                    val playing = bank?.let { it.id == fav.bankId && pad == fav.pad } ?: false
                                    SmallPad(
                                        "★ ${fav.padName}" + (if (bank?.id == fav.bankId) "" else " (${fav.bankName})"),
                                        active = playing,
                                        onClick = { vm.playFavorite(fav) }
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        CueBar()
                        Spacer(Modifier.height(8.dp))
                        // The metronome settings come from the view model, and its running, beat
                        // and count-in flags come from the live snapshot.
                        MetronomeBar(metronome, stage.metronomeRunning, stage.metronomeBeat, stage.metronomeCountIn,
                            onSettings = vm::setMetronome,
                            onRunning = vm::setMetronomeRunning,
                            onCountIn = { vm.countIn() })
                        Spacer(Modifier.height(10.dp))
                        RecordBar()
                        Spacer(Modifier.height(10.dp))
                        // The song's own transpose is the reference for the reset button, with 0
                        // when there is no current song.
                        TransposeRow(transpose, song?.transpose ?: 0,
                            onNudge = vm::nudgeTranspose,
                            onReset = vm::resetTranspose)
                        Spacer(Modifier.height(10.dp))

                        // Mixer
                        if (localActive) {
                            // The mixer shows the parts of the active pad of the loaded bank, and
                            // shows nothing when the pad index is outside that bank.
                            val cfg = bank?.pads?.getOrNull(pad)
                            cfg?.parts?.forEachIndexed { i, part ->
                                if (!part.hasSound) return@forEachIndexed
                                // i is the part's index, so channel names and meters keep their
                                // positions even when silent parts are skipped. Example: part 2
                                // with no preset name shows "Canal 3".
                                MixRow(
                                    label = part.presetName.ifBlank { "Canal ${i + 1}" },
                                    volume = part.volume,
                                    muted = part.mute,
                                    meter = stage.partPeaks.getOrElse(i) { 0f },           // <- peaks reais por canal
                                    onVolume = { vol -> vm.updatePart(i) { it.copy(volume = vol) } },
                                    onMute = { vm.updatePart(i) { it.copy(mute = !it.mute) } }
                                )
                            }
                        }
                        // The master row is always shown, even when the song's bank is not loaded,
                        // and has no mute. Its meter is the decaying peak above.
                        MixRow("MASTER", master, null,
                            level.floatValue,
                            onVolume = vm::setMaster, onMute = null)
                    }
                }
            }
            // The footer sits outside the scrolling area, so the navigation buttons stay in place.
            Spacer(Modifier.height(6.dp))
            // === Rodape: navegacao de musica ===
            // Anterior / proxima; o botao da proxima mostra se ela ja esta carregada.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled on the first song, at index 0.
                Button(
                    onClick = vm::previous,
                    modifier = Modifier.weight(1f).height(72.dp),
                    enabled = songIndex > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = OxeColors.surfaceHigh, contentColor = OxeColors.text),
                ) {
                    Text("◀  ANTERIOR", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                // With weights 1.4 and 1, this button gets about 58% of the row width after
                // spacing.
                Button(
                    onClick = vm::next,
                    modifier = Modifier.weight(1.4f).height(72.dp),
                    enabled = next != null,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("PROXIMA  ▶", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        if (next != null) {
                            // The suffix tells whether the next song is already loaded or will
                            // load when the change happens.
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
        // Drawn last inside the Box, so it covers the header, the song area and the footer.
        if (overlay) {
            LockOverlay(
                onPanic = onPanic,
                onUnlock = { overlay = false },
            )
        }
    }
    message?.let {
        // The dialog lives outside the Box and stays up while message is non-null. An outside tap
        // and OK both call dismissMessage.
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = {
                TextButton(onClick = vm::dismissMessage) { Text("OK") }
            },
            text = { Text(it) },
        )
    }
}

// Consomme la totalité des événements de pointeur.
private val LockOverlayPointerHandler =
    PointerInputEventHandler {
        // The loop only ends when the pointerInput coroutine is cancelled, which happens when the
        // overlay leaves composition.
        awaitPointerEventScope {
            while (true) {
                // Marking each change as consumed makes handlers that check consumption treat
                // these events as already used.
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }

@Composable
private fun SongList(
    songs: List<Song>, current: Int, modifier: Modifier, onSelect: (Int) -> Unit
) {
    val state = rememberLazyListState()
    // Keep the current song in view, with up to two songs above it.
    LaunchedEffect(current) {
        // The scroll target is clamped to 0. Example: current 5 puts song 3 at the top, while
        // current 1 scrolls to 0. Negative indices skip the scroll.
        if (current >= 0) state.animateScrollToItem(maxOf(0, current - 2))
    }
    LazyColumn(modifier = modifier, state = state, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows are keyed by position only, so reordering the list changes which row each index
        // shows.
        itemsIndexed(songs) { i, s -> SongListItem(s, i, current, onSelect) }
    }
}

// Ligne d'un titre dans la liste ; le titre courant est mis en évidence.
// La position est affichée en 1-based (i+1).
@Composable
private fun SongListItem(song: Song, i: Int, current: Int, onSelect: (Int) -> Unit) {
    // At most one row matches; if current is outside the list, none is highlighted.
    val selected = i == current
    // The selected row uses accent-contrasting text, because its background is the accent colour.
    val textColor = if (selected) OxeColors.onAccent else OxeColors.text
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) OxeColors.accent else OxeColors.surface)
            .clickable { onSelect(i) }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28 dp number column keeps song names aligned for one- and two-digit positions.
        Text(
            "${i + 1}",
            color = textColor,
            style = monoValue,
            modifier = Modifier.width(28.dp),
        )
        Text(
            song.name,
            color = textColor,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SongHeader(song: Song?, index: Int, total: Int) {
    // With no song, a prompt replaces the header and the early return skips the rest.
    if (song == null) {
        Text("Toque PROXIMA para comecar", color = OxeColors.textDim, fontSize = 26.sp)
        return
    }
    // The position is shown 1-based. Example: index 0 of 12 shows "MUSICA 1 DE 12".
    Text(
        "MUSICA ${index + 1} DE $total",
        color = OxeColors.textDim,
        style = monoValue,
    )
    Text(song.name, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2,
        overflow = TextOverflow.Ellipsis, lineHeight = 38.sp)
    // Details and notes appear only when they contain non-blank text.
    if (song.details.isNotBlank()) {
        Text(song.details, color = OxeColors.accent, fontSize = 18.sp)
    }
    if (song.notes.isNotBlank()) {
        Text(song.notes, color = OxeColors.textDim, fontSize = 15.sp,
            maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun BigPad(
    label: String, name: String, color: Int, active: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // The pad's colour index goes through PadColors.of, and Color(Int) reads the result as a
    // packed ARGB value.
    val c = Color(PadColors.of(color))
    // Active pads fill with their colour behind a white border. Inactive pads keep the surface
    // colour and show their colour only in a 70%-alpha border.
    Column(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) c else OxeColors.surface)
            .border(2.dp, if (active) Color.White else c.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Text turns black on an active pad so it stays readable on the pad colour.
        Text(label, color = if (active) Color.Black else OxeColors.textDim,
            style = monoValue.copy(fontSize = 11.sp))
        Text(name, color = if (active) Color.Black else OxeColors.text,
            fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

@Composable
private fun SmallPad(label: String, active: Boolean, onClick: () -> Unit) {
    // The label is cut at 22 characters before display, so long names cannot widen the pad strips.
    Text(
        text = label.take(22),
        color = if (active) OxeColors.onAccent else OxeColors.text,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) OxeColors.accent else OxeColors.surfaceHigh)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )
}

@Composable
private fun TransposeRow(
    value: Int,
    songValue: Int,
    onNudge: (Int) -> Unit,
    onReset: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("TRANSP.", color = OxeColors.textDim, style = monoValue)
        // -12 and +12 move by an octave, and -1 and +1 by a semitone. Each call passes only the
        // step to onNudge.
        OutlinedButton(onClick = { onNudge(-12) }, modifier = Modifier.height(48.dp)) { Text("-8va") }
        OutlinedButton(onClick = { onNudge(-1) }, modifier = Modifier.height(48.dp)) { Text("-½") }
        // The live value is highlighted in accent whenever it is not 0.
        Text(
            text = Song.transposeLabel(value),
            color = if (value != 0) OxeColors.accent else OxeColors.text,
            style = monoValue.copy(fontSize = 20.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.width(72.dp),
        )
        OutlinedButton(onClick = { onNudge(1) }, modifier = Modifier.height(48.dp)) { Text("+½") }
        OutlinedButton(onClick = { onNudge(12) }, modifier = Modifier.height(48.dp)) { Text("+8va") }
        // The reset button appears only when the live transpose differs from the song's stored
        // value, and shows that value.
        if (value != songValue) {
            TextButton(onClick = onReset) { Text("DA MUSICA (${Song.transposeLabel(songValue)})") }
        }
    }
}

@Composable
private fun MixRow(
    label: String,
    volume: Float,
    muted: Boolean?,        // null = sin controles de mute, nombre resaltado
    meter: Float,
    onVolume: (Float) -> Unit,
    onMute: (() -> Unit)?,
) {
    // A null muted value marks the row as the master: its label is bold accent and it has no mute
    // box.
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(120.dp),
            color = if (muted == null) OxeColors.accent else OxeColors.text,
            fontWeight = if (muted == null) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The mute box appears only when both the state and its handler are given.
        if (onMute != null && muted != null) {
            ToggleBox("M", muted, OxeColors.danger, onMute)
            Spacer(Modifier.width(6.dp))
        }
        // Slider is used with its default 0 to 1 range, so volume values are expected within that
        // span.
        Slider(value = volume, onValueChange = onVolume, modifier = Modifier.weight(1f))
        Text(Fader.label(volume), modifier = Modifier.width(72.dp).padding(start = 6.dp), style = monoValue)
        // Vúmetro vertical: barra que sube proporcional al nivel.
        Box(
            modifier = Modifier.size(width = 10.dp, height = 36.dp).background(OxeColors.surfaceHigh),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The meter is clamped to 0..1 and used as a height fraction of the 36 dp track.
            // Example: 0.8 fills about 29 dp in the warn colour.
            val level = meter.coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(level)
                    .background(
                        when {
                            // Colours are checked from the top: above 0.95 is danger, above 0.7 is
                            // warn, anything else is ok.
                            level > 0.95f -> OxeColors.danger
                            level > 0.7f -> OxeColors.warn
                            else -> OxeColors.ok
                        }
                    )
            )
        }
    }
}

@Composable
private fun PanicButton(onPanic: () -> Unit) {
    // The same button is used in the header and on the lock overlay, so panic works the same in
    // both.
    Button(
        onClick = onPanic,
        modifier = Modifier.padding(start = 6.dp).height(44.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = OxeColors.danger,
            contentColor = Color.White,
        ),
    ) { Text("PANIC", fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
}

@Composable
private fun LockOverlay(onPanic: () -> Unit, onUnlock: () -> Unit) {
    // A 55% black layer dims the live screen while leaving it visible.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
    ) {
        // Consome toques: impede a tela de baixo. It lies under the panic button and the unlock
        // box, so their own gestures are not consumed by it.
        Box(Modifier.fillMaxSize().pointerInput(Unit, LockOverlayPointerHandler))
        // Panico sempre disponivel, mesmo travado.
        Row(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            // Placed top-right, where the header's own panic button sits.
            PanicButton(onPanic)
        }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("TELA TRAVADA", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Text("O teclado continua funcionando (pads, musicas, volume pelo MIDI).",
                color = OxeColors.textDim)
            Spacer(Modifier.height(12.dp))
            // destrava somente por hold deliberado
            Box(
                Modifier.size(240.dp, 72.dp).clip(RoundedCornerShape(12.dp))
                    .background(OxeColors.surfaceHigh)
                    .border(1.dp, OxeColors.accent, RoundedCornerShape(12.dp))
                    .pointerInput(Unit) {
                        // Only a long press unlocks. Plain taps on the box do nothing.
                        detectTapGestures(
                            onLongPress = { onUnlock() }
                        )
                    },
                contentAlignment = Alignment.Center
            ) { Text("SEGURE PARA DESTRAVAR", fontWeight = FontWeight.Bold, color = OxeColors.accent) }
        }
    }
}

@Composable
private fun PlaybackRow(
    state: TrackState,
    playing: Boolean,
    armed: Boolean,
    elapsedMs: Long,
    onPlay: () -> Unit,
    onStop: () -> Unit,
) {
    // Gets its state as arguments and calls back through onPlay and onStop; it keeps no state of
    // its own.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(OxeColors.surface).padding(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("PLAYBACK", color = OxeColors.textDim, style = monoValue)
            Text(state.name, modifier = Modifier.weight(1f), maxLines = 1)
            // clock is a companion function of TrackController, and both time labels are formatted
            // through it.
            val time = remember { TrackController.Companion::clock }
            // Checked in order: a missing file wins over an armed count-in, and only then is time
            // shown. When not playing, elapsed shows as 0.
            val label = when {
                state.missing ->
                    "arquivo nao encontrado"
                armed ->
                    "aguardando a contagem..."
                else ->
                    "${time(if (playing) elapsedMs else 0)} / ${time(state.durationMs)}"
            }
            // Red for a missing file, accent while playing, dim otherwise.
            val color = when {
                state.missing -> OxeColors.danger
                playing -> OxeColors.accent
                else -> OxeColors.textDim
            }
            Text(label, color = color, style = monoValue)
            // Play appears only when neither playing nor armed, and is disabled for a missing
            // file. While armed, the button calls onStop instead.
            if (!playing && !armed) {
                Button(onClick = onPlay, modifier = Modifier.height(48.dp), enabled = !state.missing) {
                    // The label depends on whether the track's start is TrackStart.CountIn.
                    Text(if (state.start == TrackStart.CountIn) "\u25b6 CONTAR + PLAY" else "\u25b6 PLAY")
                }
            } else {
                Button(onClick = onStop, modifier = Modifier.height(48.dp)) { Text("\u25a0 STOP") }
            }
        }
        // The bar is drawn only for a positive duration, which also keeps the division from
        // dividing by zero. Example: 30000 ms of 120000 ms gives 0.25, and the bar shows 0 when
        // not playing.
        if (state.durationMs > 0) {
            val fraction =
                if (playing) (elapsedMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
    }
}
