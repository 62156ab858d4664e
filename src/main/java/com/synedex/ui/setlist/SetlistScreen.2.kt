package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.synedex.setlist.Song
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

// One song's line in the setlist: position, name, bank/pad details and up/down buttons.
@Composable
private fun SongRow(
    index: Int,
    song: Song,
    bankName: String?,
    onStage: Boolean,
    canUp: Boolean,
    canDown: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so both the fill and the ripple get rounded
    // corners. Padding comes last so the padded area is clickable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (onStage) OxeColors.surfaceHigh else OxeColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // padStart(2) right-aligns 1 to 9 in the mono font, so index 0 shows " 1".
        Text(
            "${index + 1}".padStart(2),
            style = monoValue,
            color = if (onStage) OxeColors.accent else OxeColors.textDim,
            modifier = Modifier.width(32.dp),
        )
        // weight(1f) gives the text the leftover width, so long names get an ellipsis instead of
        // pushing the buttons off.
        Column(Modifier.weight(1f)) {
            Text(
                song.name, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A null bankName means the song's bank is gone, so the warning text replaces pad
            // details. Pads are stored 0-based and shown 1-based: mainPad 0, secondPad 2 gives
            // "pad 1 / 3".
            val pads = if (bankName == null) "BANCO APAGADO"
            else "$bankName - pad ${song.mainPad + 1}" +
                    if (song.hasSecond) " / ${song.secondPad + 1}" else ""

            // Blank parts are dropped so no lone separator shows; empty details leave only the pad
            // text.
            val linha = listOf(pads, song.details)
                .filter { it.isNotBlank() }
                .joinToString("  |  ")
            Text(
                linha,
                style = MaterialTheme.typography.bodySmall,
                color = if (bankName == null) OxeColors.danger else OxeColors.textDim,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onUp, enabled = canUp) { Text("Subir") }
        TextButton(onClick = onDown, enabled = canDown) { Text("Descer") }
    }
}
