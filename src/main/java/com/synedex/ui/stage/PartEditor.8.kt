package com.synedex.ui.stage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.stage.PartConfig
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors
import java.util.Locale
import kotlin.math.roundToInt

// Effects tab: the reverb, delay and chorus sliders, the chorus switch and preset chips.
@Composable
private fun EffectsTab(config: PartConfig, onChange: ((PartConfig) -> PartConfig) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "ENVIOS (EFEITOS MASTER)",
            color = OxeColors.Accent,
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
            color = OxeColors.TextDim,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CHORUS",
                modifier = Modifier.weight(1f),
                color = OxeColors.Accent,
                style = MaterialTheme.typography.labelLarge,
            )
            // There is no separate chorus flag: a mix above zero means on, and the switch writes
            // 0.5 to turn it on or 0 to turn it off.
            val on = config.chorusMix > 0f
            Switch(
                checked = on,
                onCheckedChange = { want ->
                    onChange { cfg -> cfg.copy(chorusMix = if (want) 0.5f else 0f) }
                },
            )
        }
        // When the chorus is off, only the description shows, and its settings stay out of reach
        // until the switch is turned on.
        if (config.chorusMix <= 0f) {
            Text(
                "Engorda e abre o som no estereo (classico em pianos eletricos, pads e cordas).",
                color = OxeColors.TextDim,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            ChipRow {
                ChorusPreset.entries.forEach { preset ->
                    Chip(
                        preset.matches(config),
                        preset.label,
                    ) { chorusPresetSelected(onChange, preset) }
                }
            }
            // The range starts at 0.05 so dragging can never reach zero, which would switch the
            // chorus off and hide these controls mid-drag. The value snaps to 0.01 steps, e.g.
            // 0.374 becomes 0.37.
            LabeledSlider(
                "Mistura",
                config.chorusMix,
                "${(config.chorusMix * 100).roundToInt()}%",
                range = 0.05f..1f,
            ) { v -> onChange { it.copy(chorusMix = (v * 100).roundToInt() / 100f) } }
            // Rate snaps to 0.05 Hz steps, e.g. 1.23 × 20 = 24.6, rounded to 25, gives 1.25 Hz.
            // Locale.US keeps the decimal point a dot on every device.
            LabeledSlider(
                "Velocidade",
                config.chorusRate,
                "%.2f Hz".format(Locale.US, config.chorusRate),
                range = 0.1f..5f,
            ) { v -> onChange { it.copy(chorusRate = (v * 20).roundToInt() / 20f) } }
            LabeledSlider(
                "Profundidade",
                config.chorusDepth,
                "${(config.chorusDepth * 100).roundToInt()}%",
            ) { v -> onChange { it.copy(chorusDepth = (v * 100).roundToInt() / 100f) } }
        }
    }
}
