package com.synedex.ui.stage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.stage.PartConfig
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors
import kotlin.math.max
import kotlin.math.min

// Keyboard panel: key range (split), octave, transposition and controller/MIDI channel input.
@Composable
private fun KeyboardTab(
    config: PartConfig,
    lastNote: () -> Int,
    update: ((PartConfig) -> PartConfig) -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("REGIAO DO TECLADO (SPLIT)", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        Spacer(Modifier.height(6.dp))
        ChipRow {
            Chip(
                config.fullKeyboard,
                "Teclado inteiro",
            ) { update { it.copy(lowKey = 0, highKey = 127) } }
            Chip(
                config.lowKey == 0 && config.highKey == 59,
                "Mao esquerda (ate B3)",
            ) { update { it.copy(lowKey = 0, highKey = 59) } }
            Chip(
                config.lowKey == 60 && config.highKey == 127,
                "Mao direita (de C4)",
            ) { update { it.copy(lowKey = 60, highKey = 127) } }
        }
        NoteStepper(
            label = "Nota mais grave",
            note = config.lowKey,
            onUseLast = {
                val note = lastNote()
                // Only a valid MIDI note (0..127) marks the split point.
                if (note in 0..127) {
                    // Raising highKey along with lowKey keeps lowKey <= highKey; for example, low
                    // 70 against high 60 gives the range 70..70.
                    update { it.copy(lowKey = note, highKey = max(note, it.highKey)) }
                }
            },
            onPick = { note -> update { it.copy(lowKey = note, highKey = max(note, it.highKey)) } },
        )
        NoteStepper(
            label = "Nota mais aguda",
            note = config.highKey,
            onUseLast = {
                val note = lastNote()
                if (note in 0..127) {
                    // Lowering lowKey along with highKey keeps the range non-empty; for example,
                    // high 50 against low 60 gives the range 50..50.
                    update { it.copy(lowKey = min(note, it.lowKey), highKey = note) }
                }
            },
            onPick = { note -> update { it.copy(lowKey = min(note, it.lowKey), highKey = note) } },
        )
        Text(
            "Dica: toque a tecla no teclado e use \"ULTIMA NOTA\" para marcar o ponto do split.",
            style = MaterialTheme.typography.bodySmall,
            color = OxeColors.textDim,
        )

        Spacer(Modifier.height(16.dp))
        Text("AFINACAO", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        // floorDiv rounds toward negative infinity, so the semitone remainder stays in 0..11; for
        // example, transpose -13 gives octave -2 and remainder 11, where plain division would give
        // -1 and -1.
        val octaves = Math.floorDiv(config.transpose, 12)
        val semitones = config.transpose - octaves * 12
        StepperRow(
            label = "Oitava",
            value = "%+d".format(octaves),
            onMinus = { update { it.copy(transpose = (it.transpose - 12).coerceIn(-48, 48)) } },
            onPlus = { update { it.copy(transpose = (it.transpose + 12).coerceIn(-48, 48)) } },
        )
        // Shows the whole transpose in semitones, not the remainder within the octave.
        StepperRow(
            label = "Transposicao (semitons)",
            value = "%+d".format(config.transpose),
            onMinus = { update { it.copy(transpose = (it.transpose - 1).coerceIn(-48, 48)) } },
            onPlus = { update { it.copy(transpose = (it.transpose + 1).coerceIn(-48, 48)) } },
        )
        // This is true exactly when transpose is non-zero.
        if (semitones != 0 || octaves != 0) {
            TextButton(onClick = { update { it.copy(transpose = 0) } }) {
                Text("Zerar transposicao")
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("CONTROLADOR", style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
        Spacer(Modifier.height(6.dp))
        ChipRow {
            // Slot 0 accepts input from any keyboard.
            Chip(config.inputSlot == 0, "Qualquer") {
                update { it.copy(inputSlot = 0) }
            }
            for (index in 1..4) {
                Chip(config.inputSlot == index, "Teclado $index") {
                    update { it.copy(inputSlot = index) }
                }
            }
        }
        // Channel 0 means any channel; 1..16 select a single MIDI channel.
        StepperRow(
            label = "Canal MIDI",
            value = if (config.inputChannel == 0) "Qualquer" else config.inputChannel.toString(),
            onMinus = { update { it.copy(inputChannel = (it.inputChannel - 1).coerceIn(0, 16)) } },
            onPlus = { update { it.copy(inputChannel = (it.inputChannel + 1).coerceIn(0, 16)) } },
        )
        Text(
            "Com dois teclados: na aba MIDI, de o nome \"Teclado 1\" " +
                "e \"Teclado 2\" a cada um; aqui, escolha qual teclado toca esta parte. " +
                "O pedal de sustain de cada teclado segura so as partes dele.",
            style = MaterialTheme.typography.bodySmall,
            color = OxeColors.textDim,
        )
    }
}
