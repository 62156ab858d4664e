package com.synedex.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.synedex.stage.PartConfig
import com.synedex.ui.theme.OxeColors

// The editor dialog's content: the title and summary, the remove and close buttons,
// the tab row and the selected tab's body.
@Composable
private fun PartEditorContent(
    model: StageViewModel,
    i: Int,
    config: PartConfig,
    onClose: () -> Unit,
    label: String,
    tab: MutableIntState, // aba atual (0=Som, 1=Mix, 2=FX, outras=Teclado)
    mixLevel: MutableFloatState,
) {
    // Painel ocupa o espaco inteiro do Dialog.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OxeColors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Cabecalho
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column the leftover width, so the buttons keep their size and
            // the summary is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "${label.ifBlank { "Pad" }} - canal ${i + 1}",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = if (config.hasSound) {
                        "${model.displayName(config.soundFont!!)} - ${config.summary}"
                    } else {
                        "Sem instrumento"
                    },
                    color = OxeColors.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The remove button only appears when the part has a sound.
            if (config.hasSound) {
                // The part is removed before the dialog closes. Both steps run in the same click.
                TextButton(onClick = { model.removePart(i); onClose() }) { Text("Sem instrumento") }
            }
            Button(onClick = onClose, modifier = Modifier.height(48.dp)) { Text("Fechar") }
        }

        TabRow(
            selectedTabIndex = tab.intValue,
            containerColor = OxeColors.background,
            contentColor = OxeColors.accent,
        ) {
            TabRowContent(config, tab)
        }

        Spacer(Modifier.height(8.dp))

        // Any index other than 0, 1 or 2 opens the keyboard tab.
        when (tab.intValue) {
            0 -> SoundTab(model, i, config) { tab.intValue = 1 } // vai pra aba Mix
            // The tab gets the mix level value read at this recomposition, not the state holder.
            1 -> MixTab(config, mixLevel.floatValue) { transform -> model.updatePart(i, transform) }
            2 -> EffectsTab(config) { transform -> model.updatePart(i, transform) }
            else -> KeyboardTab(config, model::partKeyCount) { transform -> model.updatePart(i, transform) }
        }
    }
}
