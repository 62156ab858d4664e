package com.synedex.ui.stage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.stage.Fader
import com.synedex.stage.PartConfig
import com.synedex.ui.theme.OxeColors

// Mix tab: the mute and solo toggles, the volume, pan and trim sliders, and the
// equalizer controls, followed by the compressor section.
@Composable
private fun MixTab(config: PartConfig, reductionDb: Float, onChange: (PartConfig.() -> PartConfig) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lambda inverts the receiver's mute rather than the captured config.mute, so it
            // acts on whatever config onChange hands it.
            ToggleBox("M", config.mute, OxeColors.danger) { onChange { copy(mute = !mute) } }
            Text("Mudo", Modifier.padding(end = 16.dp))
            ToggleBox("S", config.solo, OxeColors.warn) { onChange { copy(solo = !solo) } }
            Text("Solo")
        }
        LabeledSlider("Volume", config.volume, Fader.label(config.volume)) { v -> onChange { copy(volume = v) } }
        LabeledSlider("Pan (balanco)", config.pan, panLabel(config.pan), -1f..1f) { v -> onChange { copy(pan = snapCenter(v)) } }
        // The trim range is asymmetric, allowing 24 dB of cut but only 12 dB of boost.
        LabeledSlider("Ganho de entrada (trim)", config.trim, dbLabel(config.trim), -24f..12f) { v -> onChange { copy(trim = snapZero(v)) } }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("EQUALIZADOR", color = OxeColors.accent, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            // Resetting flattens the three bands and sets Q back to 0.9 but leaves eqMidFreq as it
            // is. The button is disabled only when eqFlat holds and Q is already 0.9, so the 0.9
            // here must match the one in the enabled check.
            OutlinedButton(onClick = { onChange { copy(eqLow = 0f, eqMid = 0f, eqHigh = 0f, eqMidQ = 0.9f) } },
                enabled = !config.eqFlat || config.eqMidQ != 0.9f) { Text("RESETAR") }
        }
        LabeledSlider("Graves (100 Hz)", config.eqLow, dbLabel(config.eqLow), -12f..12f) { v -> onChange { copy(eqLow = snapZero(v)) } }
        LabeledSlider("Medios", config.eqMid, dbLabel(config.eqMid), -12f..12f) { v -> onChange { copy(eqMid = snapZero(v)) } }
        // This slider moves through positions, not hertz. freqToPos and posToFreq must stay
        // inverses, or the stored frequency would drift as the thumb is dragged.
        LabeledSlider("Frequencia dos medios", freqToPos(config.eqMidFreq), hzLabel(config.eqMidFreq)) { v -> onChange { copy(eqMidFreq = posToFreq(v)) } }
        LabeledSlider("Largura dos medios (Q)", qToPos(config.eqMidQ), qLabel(config.eqMidQ)) { v -> onChange { copy(eqMidQ = posToQ(v)) } }
        LabeledSlider("Agudos (8 kHz)", config.eqHigh, dbLabel(config.eqHigh), -12f..12f) { v -> onChange { copy(eqHigh = snapZero(v)) } }

        Spacer(Modifier.height(12.dp))
        CompressorSection(config, reductionDb, onChange)
    }
}
