package com.synedex.ui.setlist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.synedex.setlist.Setlist
import com.synedex.setlist.SetlistSummary
import com.synedex.ui.components.Chip
import com.synedex.ui.theme.OxeColors

private fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

private fun dialogOf(dialog: MutableState<ListDialog?>): ListDialog? = dialog.value

private fun selectedIndexOf(selectedIndex: MutableState<Int?>): Int? = selectedIndex.value

private fun exportSetlist(
    model: SetlistViewModel,
    current: State<Setlist?>,
    targetUri: Uri?,
) {
    // Does nothing when no setlist is open or the picker was cancelled and returned a null Uri.
    val activeSetlist = currentSetlist(current) ?: return
    targetUri?.let { model.export(activeSetlist.id, it) }
}

@Composable
private fun ColumnScope.setlistMenuContent(
    model: SetlistViewModel,
    setlists: State<List<SetlistSummary>>,
    current: State<Setlist?>,
    menuOpen: MutableState<Boolean>,
    dialog: MutableState<ListDialog?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    setlistSummaries(setlists).forEach { setlist ->
        DropdownMenuItem(
            text = {
                Text(
                    "${setlist.name}  (${setlist.songCount})",
                    color = if (setlist.id == currentSetlist(current)?.id) OxeColors.accent else OxeColors.text,
                    fontWeight = if (setlist.id == currentSetlist(current)?.id) FontWeight.Bold else FontWeight.Normal,
                )
            },
            onClick = remember(model, setlist) { { openSetlistAction(model, setlist, menuOpen) } },
        )
    }
    // The divider is drawn only when there are setlists, so an empty list does not start the menu
    // with a line.
    if (setlistSummaries(setlists).isNotEmpty()) HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Novo setlist") },
        onClick = remember { { setMenuOpen(menuOpen, false); setDialog(dialog, ListDialog.Create) } },
    )
    DropdownMenuItem(
        text = { Text("Importar (.json ou .als)") },
        onClick = remember(importLauncher) { { launchImportAction(importLauncher, menuOpen) } },
    )
    // Rename, duplicate, export and delete appear only while a setlist is open.
    currentSetlist(current)?.let { activeSetlist ->
        DropdownMenuItem(
            text = { Text("Renomear") },
            onClick = remember { { setMenuOpen(menuOpen, false); setDialog(dialog, ListDialog.Rename) } },
        )
        DropdownMenuItem(
            text = { Text("Duplicar") },
            onClick = remember(model, activeSetlist) { { duplicateSetlistAction(model, activeSetlist, menuOpen) } },
        )
        DropdownMenuItem(
            text = { Text("Exportar") },
            onClick = remember(exportLauncher, activeSetlist) { { exportSetlistAction(exportLauncher, activeSetlist, menuOpen) } },
        )
        DropdownMenuItem(
            text = { Text("Excluir") },
            onClick = remember { { setMenuOpen(menuOpen, false); setDialog(dialog, ListDialog.Delete) } },
        )
    }
}

private fun openSetlistAction(
    model: SetlistViewModel,
    setlist: SetlistSummary,
    menuOpen: MutableState<Boolean>,
) {
    setMenuOpen(menuOpen, false)
    model.open(setlist.id)
}

private fun launchImportAction(
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    menuOpen: MutableState<Boolean>,
) {
    setMenuOpen(menuOpen, false)
    importLauncher.launch(arrayOf("application/json", "application/octet-stream", "text/plain", "*/*"))
}

private fun duplicateSetlistAction(
    model: SetlistViewModel,
    activeSetlist: Setlist,
    menuOpen: MutableState<Boolean>,
) {
    setMenuOpen(menuOpen, false)
    model.duplicate(activeSetlist.id)
}

private fun exportSetlistAction(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    activeSetlist: Setlist,
    menuOpen: MutableState<Boolean>,
) {
    setMenuOpen(menuOpen, false)
    // Suggested file name only; a setlist named "Show" gives "Show.oxesetlist.json".
    exportLauncher.launch("${activeSetlist.name}.oxesetlist.json")
}

@Composable
private fun transitionChips(model: SetlistViewModel, transition: State<Float>) {
    // 0 = desligada; demais = duração da transição em ms.
    listOf(0f to "Desligada", 500f to "0,5 s", 1000f to "1 s", 2000f to "2 s", 4000f to "4 s").forEach { (ms, label) ->
        Chip(
            selected = transitionValue(transition) == ms,
            label = label,
            onClick = remember(model, ms) { { model.setTransition(ms) } },
        )
    }
}

private fun renameSetlistAction(model: SetlistViewModel, currentSetlist: Setlist, value: String) {
    model.rename(currentSetlist.id, value)
}

private fun deleteSetlistAction(
    model: SetlistViewModel,
    currentSetlist: Setlist,
    dialog: MutableState<ListDialog?>,
) {
    model.delete(currentSetlist.id)
    // The dialog closes only after delete is requested; rename leaves closing to its caller.
    setDialog(dialog, null)
}
