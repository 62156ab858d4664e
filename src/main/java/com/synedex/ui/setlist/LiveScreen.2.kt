package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synedex.setlist.Song
import com.synedex.stage.PadColors
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

@Composable
private fun SongList(
    songs: List<Song>, current: Int, modifier: Modifier, onSelect: (Int) -> Unit
) {
    val state = rememberLazyListState()
    // Keep the current song in view, with up to two songs above it.
    LaunchedEffect(current) {
        // A negative current means no song is selected, so the list is left where it is. maxOf
        // keeps the target at 0 for the first two songs; current 5 scrolls to item 3.
        if (current >= 0) state.animateScrollToItem(maxOf(0, current - 2))
    }
    LazyColumn(modifier = modifier, state = state, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        itemsIndexed(songs) { i, s -> SongListItem(s, i, current, onSelect) }
    }
}

@Composable
private fun SongHeader(song: Song?, index: Int, total: Int) {
    // With no song, only the prompt shows, and there is no count line.
    if (song == null) {
        Text("Toque PROXIMA para comecar", color = OxeColors.textDim, fontSize = 26.sp)
        return
    }
    // The index is zero-based, so index 0 of 12 reads "MUSICA 1 DE 12".
    Text(
        "MUSICA ${index + 1} DE $total",
        color = OxeColors.textDim,
        style = monoValue,
    )
    Text(song.name, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2,
        overflow = TextOverflow.Ellipsis, lineHeight = 38.sp)
    if (song.details.isNotBlank()) {
        Text(song.details, color = OxeColors.accent, fontSize = 18.sp)
    }
    if (song.notes.isNotBlank()) {
        Text(song.notes, color = OxeColors.textDim, fontSize = 15.sp,
            maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun BigPad(
    label: String, name: String, color: Int, active: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    val c = Color(PadColors.of(color))
    Column(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) c else OxeColors.surface)
            .border(2.dp, if (active) Color.White else c.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The active pad is filled with its own colour, so its text switches to black.
        Text(label, color = if (active) Color.Black else OxeColors.textDim,
            style = monoValue.copy(fontSize = 11.sp))
        Text(name, color = if (active) Color.Black else OxeColors.text,
            fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}
