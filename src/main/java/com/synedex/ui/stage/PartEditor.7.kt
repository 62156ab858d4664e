package com.synedex.ui.stage

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.stage.PartConfig
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.Chip
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale
import kotlin.math.roundToInt

// --------------------------------------------------------------------------- Compressor

@Composable
private fun CompressorSection(
    cfg: PartConfig,
    grDb: Float,
    patch: (((PartConfig) -> PartConfig) -> Unit),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "COMPRESSOR",
            color = OxeColors.accent,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        // Medidor de reducao de ganho, destacado quando passa de 0.5 dB.
        if (cfg.compOn) {
            val reduzindo = grDb > 0.5f
            Text(
                String.format(Locale.US, "-%.1f dB", grDb),
                color = if (reduzindo) OxeColors.warn else OxeColors.textDim,
                style = monoValue,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
        // The switch changes only compOn, leaving the other settings untouched.
        Switch(
            checked = cfg.compOn,
            onCheckedChange = { v -> patch { it.copy(compOn = v) } },
        )
    }

    // When off, presets and sliders are hidden but the stored settings stay in cfg, so switching
    // back on restores them.
    if (!cfg.compOn) {
        Text(
            "Segura os picos e deixa o volume do instrumento mais constante (ex.: piano em acordes fortes).",
            color = OxeColors.textDim,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    ChipRow {
        CompPreset.entries.forEach { p ->
            Chip(p.matches(cfg), p.label, onClick = { patch { p.apply(it) } })
        }
    }
    // Threshold is stored in whole dB, so the "%.0f" label shows the stored value.
    LabeledSlider(
        "Limiar (threshold)",
        cfg.compThreshold,
        String.format(Locale.US, "%.0f dB", cfg.compThreshold),
        -60f..0f,
        { v -> patch { it.copy(compThreshold = v.roundToInt().toFloat()) } },
    )
    // Ratio snaps to 0.5 steps, so a drag to 3.3 becomes 3.3*2=6.6, rounded to 7, halved to 3.5.
    LabeledSlider(
        "Proporcao (ratio)",
        cfg.compRatio,
        String.format(Locale.US, "%.1f:1", cfg.compRatio),
        1.0f..20.0f,
        { v -> patch { it.copy(compRatio = (v * 2).roundToInt() / 2f) } },
    )
    // Attack keeps one decimal: 12.34 ms becomes 123.4, rounded to 123, then 12.3 ms.
    LabeledSlider(
        "Ataque",
        cfg.compAttack,
        String.format(Locale.US, "%.1f ms", cfg.compAttack),
        0.1f..100f,
        { v -> patch { it.copy(compAttack = (v * 10).roundToInt() / 10f) } },
    )
    LabeledSlider(
        "Soltura (release)",
        cfg.compRelease,
        String.format(Locale.US, "%.0f ms", cfg.compRelease),
        10f..1000f,
        { v -> patch { it.copy(compRelease = v.roundToInt().toFloat()) } },
    )
    // Makeup snaps to 0.5 dB steps, matching the one-decimal label.
    LabeledSlider(
        "Ganho de compensacao",
        cfg.compMakeup,
        String.format(Locale.US, "+%.1f dB", cfg.compMakeup),
        0f..24f,
        { v -> patch { it.copy(compMakeup = (v * 2).roundToInt() / 2f) } },
    )
}
