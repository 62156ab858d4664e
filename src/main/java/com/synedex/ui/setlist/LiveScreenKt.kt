package com.synedex.ui.setlist

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.ui.components.MetronomeBar
import com.synedex.ui.cues.CueBar
import com.synedex.ui.recording.RecordBar
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

@Composable
fun LiveScreen(model: SetlistViewModel) {
    val songIndex by model.currentSongIndex.collectAsState()
    val songs by model.setlist.collectAsState()
    // An index outside the setlist gives a null song, which skips the pad section and the
    // deleted-bank message.
    val song = songs.getOrNull(songIndex)
    val live by model.stage.live.collectAsState(initial = false)
    val bank by model.stage.bank.collectAsState(initial = null)
    // Starts at -1 so no pad matches as active before the first real value arrives.
    val pad by model.stage.currentPad.collectAsState(initial = -1)
    val track by model.trackState.collectAsState()
    val snap by model.snapshot.collectAsState()
    val favorites by model.stage.favorites.collectAsState(initial = emptyList())
    val metro by model.stage.metronome.collectAsState(initial = Defaults.metronome)
    val transpose by model.transpose.collectAsState()
    val masterVolume by model.stage.masterVolume.collectAsState(initial = Defaults.masterVolume)
    val masterPeak by model.masterPeak.collectAsState()
    BoxWithConstraints {
        // Below 720dp the song list is hidden; above it, the list takes 28% of the width, so
        // 1000dp gives 280dp.
        val wide = maxWidth >= 720.dp
        val listWidth = maxWidth * 0.28f
        Row(Modifier.fillMaxSize()) {
            if (wide) {
                SongList(songs, songIndex, Modifier.width(listWidth).fillMaxHeight(), { model.goToSong(it) })
                Spacer(Modifier.width(8.dp))
            }
            Column(modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                SongHeader(song, songIndex, songs.size)
                Spacer(Modifier.height(8.dp))
                // A song whose bankId is null gets only the notice below instead of pads.
                if (song != null && song.bankId != null) {
                // Bank names and colours are used only while live; otherwise the list is empty and
                // each pad falls back to "Pad N" with colour 0.
                val pads = if (live) bank?.pads.orEmpty() else emptyList()
                // Pads principal e secundário (li ao vivo) + resto embaixo.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pad indices are zero-based, so the fallback label adds one: mainPad 0 shows
                    // "Pad 1".
                    val mainName = pads.getOrNull(song.mainPad)?.name ?: "Pad ${song.mainPad + 1}"
                    BigPad(
                        role = "PRINCIPAL",
                        name = mainName,
                        color = pads.getOrNull(song.mainPad)?.color ?: 0,
                        active = pad == song.mainPad && live,
                        onClick = { selectMainPad(model, song) },
                        modifier = Modifier.weight(1f)
                    )
                    if (song.hasSecond) {
                        val secName = pads.getOrNull(song.secondPad)?.name ?: "Pad ${song.secondPad + 1}"
                        BigPad(
                            role = "SECUNDARIO",
                            name = secName,
                            color = pads.getOrNull(song.secondPad)?.color ?: 0,
                            active = pad == song.secondPad && live,
                            onClick = { selectSecondPad(model, song) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // Demais pads do banco (apoio) em faixa horizontal compacta.
                val others = pads.withIndex().filter { (i, p) -> p.isEmpty.not() && i != song.mainPad && i != song.secondPad }
                if (others.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        others.forEach { ip ->
                            val (i, pp) = ip
                            SmallPad("${i + 1} ${pp.name}", active = pad == i, onClick = { model.playPad(i) })
                        }
                    }
                }
                } else if (song != null) {
                    Text(
                        "O banco desta musica foi apagado: edite a musica na aba SETLIST.",
                        color = OxeColors.danger
                    )
                }

                if (track.file != null) {
                    Spacer(Modifier.height(8.dp))
                    PlaybackRow(track, snap.trackActive, snap.trackArmed, snap.trackElapsedMs,
                        onPrimary = model::trackPrimary,
                        onSecondary = model::trackSecondary)
                }

                if (favorites.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("FAVORITOS", color = OxeColors.textDim, style = monoValue)
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        favorites.forEach { fav ->
                            val current = bank?.let { it.id == fav.bankId && pad == fav.pad } ?: false
                            SmallPad(
                                "★ ${fav.padName}" + (if (bank?.id == fav.bankId) "" else " (${fav.bankName})"),
                                active = current,
                                onClick = { model.playFavorite(fav) }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                CueBar()
                Spacer(Modifier.height(8.dp))
                MetronomeBar(metro, snap.metronomeRunning, snap.metronomeBeat, snap.metronomeCountIn,
                    onBpm = model::setMetronomeBpm,
                    onBeats = model::setMetronomeBeats,
                    onCountIn = { model.countIn() })
                Spacer(Modifier.height(10.dp))
                RecordBar()
                Spacer(Modifier.height(10.dp))
                // Without a song, the song's own transpose is taken as 0.
                TransposeRow(transpose, song?.transpose ?: 0,
                    onStep = model::stepTranspose,
                    onReset = model::resetTranspose)
                Spacer(Modifier.height(10.dp))

                // Mixer
                if (live) {
                    // A pad of -1 or beyond the bank's pads gives null here, and then no channel
                    // rows are drawn.
                    val cfg = bank?.pads?.getOrNull(pad)
                    cfg?.parts?.forEachIndexed { i, part ->
                        if (!part.hasSound) return@forEachIndexed
                        MixRow(
                            label = part.presetName.ifBlank { "Canal ${i + 1}" },
                            volume = part.volume,
                            mute = part.mute,
                            peak = snap.partPeaks.getOrElse(i) { 0f },           // <- peaks reais por canal
                            onVolume = { vol -> model.updatePart(i) { it.copy(volume = vol) } },
                            onMute = { model.updatePart(i) { it.copy(mute = !it.mute) } }
                        )
                    }
                }
                // The master row is always shown, even when not live, and has no mute.
                MixRow("MASTER", masterVolume, null,
                    masterPeak,
                    onVolume = model::setMasterVolume, onMute = null)
            }
        }
    }
}
