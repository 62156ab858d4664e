package com.synedex.ui.setlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.synedex.setlist.Setlist
import com.synedex.setlist.Song
import com.synedex.stage.BankSummary

/**
 * Fila de la lista de setlist.
 *
 * Los bancos y la canción activa se leen al componer cada fila.
 */
class SetlistSongItem(
    private val items: List<Song>,
    private val list: Setlist,
    private val vm: SetlistViewModel,
    private val banks: () -> List<BankSummary>,
    private val songIndex: () -> Int,
    private val editing: MutableState<Int?>
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val song = items[i]
        // Read during composition, so each row sees the bank list as of its own recomposition.
        val banksSnapshot = banks()
        // Null when no bank has the song's bankId; the row then gets a null name.
        val bankInfo: BankSummary? = banksSnapshot.firstOrNull { it.id == song.bankId }
        // Move limits use list.songs.size, not items; with 5 songs, index 4 cannot move down.
        SongRow(
            index = i,
            song = song,
            bankName = bankInfo?.name,
            isActive = i == songIndex(),
            canMoveUp = i > 0,
            canMoveDown = i < list.songs.size - 1,
            onMoveUp = remember(vm, i) { { vm.moveSong(i, i - 1) } },
            onMoveDown = remember(vm, i) { { vm.moveSong(i, i + 1) } },
            onEdit = remember(i) {
                {
                    // The edit callback is remembered keyed only on i and stores that index into
                    // editing.
                    val editingRef = editing
                    editingRef.value = i
                }
            }
        )
    }
}
