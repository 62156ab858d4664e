package com.synedex.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.synedex.instrument.SoundFontPreset
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

/**
 * One tappable preset entry. Selected rows switch to accent colours and a bold name.
 */
@Composable
internal fun PresetRow(preset: SoundFontPreset, selected: Boolean, onClick: () -> Unit) {
    // Order matters: clip comes before background and clickable so the fill and touch ripple
    // follow the rounded corners, and padding comes last so the padded edges still take taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) OxeColors.Accent else OxeColors.Surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = preset.label,
            color = if (selected) OxeColors.OnAccent else OxeColors.TextDim,
            style = monoValue
        )
        Spacer(Modifier.width(12.dp))
        // Long preset names stay on one line with an ellipsis rather than wrapping past the fixed
        // 48dp row height.
        Text(
            text = preset.name,
            color = if (selected) OxeColors.OnAccent else OxeColors.Text,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
