package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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

// Ligne d'un titre dans la liste ; le titre courant est mis en évidence.
// La position est affichée en 1-based (i+1).
class SongRowContent(
    private val items: List<Song>,
    private val current: Int,
    private val onSelect: (Int) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val song = items[i]
        // At most one row matches; if current is outside 0 until items.size, none is highlighted.
        val selected = i == current
        // Text colour follows the background: onAccent over accent, text over surface.
        val textColor = if (selected) OxeColors.onAccent else OxeColors.text
        // Clip comes before background and clickable so the fill and the tap feedback take the
        // rounded shape; padding comes last, so the padded area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) OxeColors.accent else OxeColors.surface)
                .clickable { onSelect(i) }
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 28dp width keeps names aligned across rows; index 0 shows as 1.
            Text(
                "${i + 1}",
                color = textColor,
                style = monoValue,
                modifier = Modifier.width(28.dp),
            )
            // Kept to one ellipsized line so long names never change the row height.
            Text(
                song.name,
                color = textColor,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
