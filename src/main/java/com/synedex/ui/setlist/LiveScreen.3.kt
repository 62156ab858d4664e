package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synedex.setlist.Song
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

@Composable
private fun SmallPad(label: String, active: Boolean, onClick: () -> Unit) {
    // Labels are cut to 22 characters on one line. Clip comes before background, and clickable
    // before padding, so the rounded fill and the touch area cover the padded pad.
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
        // Nudges are in semitones: ±12 moves a whole octave, ±1 a half step.
        OutlinedButton(onClick = { onNudge(-12) }, modifier = Modifier.height(48.dp)) { Text("-8va") }
        OutlinedButton(onClick = { onNudge(-1) }, modifier = Modifier.height(48.dp)) { Text("-½") }
        // The fixed 72dp width keeps the buttons from shifting as the label's length changes;
        // accent colour marks any non-zero transpose.
        Text(
            text = Song.transposeLabel(value),
            color = if (value != 0) OxeColors.accent else OxeColors.text,
            style = monoValue.copy(fontSize = 20.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.width(72.dp),
        )
        OutlinedButton(onClick = { onNudge(1) }, modifier = Modifier.height(48.dp)) { Text("+½") }
        OutlinedButton(onClick = { onNudge(12) }, modifier = Modifier.height(48.dp)) { Text("+8va") }
        // The reset button appears only while the live value differs from the song's own value,
        // and its label shows the value it restores.
        if (value != songValue) {
            TextButton(onClick = onReset) { Text("DA MUSICA (${Song.transposeLabel(songValue)})") }
        }
    }
}
