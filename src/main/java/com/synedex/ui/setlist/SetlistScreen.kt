package com.synedex.ui.setlist

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.license.Edition
import com.synedex.ui.components.ChipRow
import com.synedex.ui.stage.TextInputDialog
import com.synedex.ui.theme.OxeColors

@Composable
fun SetlistScreen(vm: SetlistViewModel, onGoLive: () -> Unit) {
    val all by vm.all.collectAsStateWithLifecycle()
    val current by vm.current.collectAsStateWithLifecycle()
    val songIndex by vm.songIndex.collectAsStateWithLifecycle()
    val transitionMs by vm.transitionMs.collectAsStateWithLifecycle()
    val banks by vm.banks.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    var expanded by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<ListDialog?>(null) }
    var editIndex by remember { mutableStateOf<Int?>(null) } // -1 = nova, null = fecha

    // The result uri is passed on unchanged, null when the user cancels.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            exportSetlist(vm, current, uri)
        }
    // OpenDocument gives null when the picker is cancelled, and then nothing is imported.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { vm.import_(it) }
        }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // ── Setlist ativa (seletor + gerenciar) ─────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Box anchors the dropdown to the setlist button.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { expanded = true },
                    modifier = Modifier.height(48.dp).widthIn(max = 420.dp),
                ) {
                    Text("SETLIST: ", color = OxeColors.textDim, maxLines = 1)
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so "
                    // ▾" stays visible, without stretching a short name.
                    Text(
                        current?.name ?: "nenhuma",
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    Text(" ▾")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // The callbacks let the menu close itself and open the setlist dialogs.
                    menuItems(importLauncher, all, vm, current, { expanded = it }, { dialog = it }, exportLauncher)
                }
            }
            // Going live needs at least one song in the current setlist. enterLive runs before
            // navigating, so the live screen opens on the prepared state.
            Button(
                onClick = { vm.enterLive(); onGoLive() },
                enabled = current?.songs?.isNotEmpty() == true,
                modifier = Modifier.height(56.dp),
            ) { goLiveLabel() }
        }
        Spacer(Modifier.height(8.dp))

        // A local copy lets the null check smart-cast, which the delegated state property does not
        // allow.
        val setlist = current
        if (setlist == null) {
            Text(
                "Crie uma setlist (repertorio) no menu acima. Cada musica usa pads de um banco: o pad " +
                    "principal toca ao abrir a musica e o secundario fica a um toque (solo, refrao...). " +
                    "Transposicao, volume e andamento sao por musica.",
                color = OxeColors.textDim,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = { dialog = ListDialog.Create }, modifier = Modifier.height(48.dp)) {
                createSetlistLabel()
            }
        } else {
            // ── Musicas da setlist ──────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The demo cap is shown only in the limited edition.
                Text(
                    text = "${setlist.songs.size} musicas" + if (Edition.limited) " (demo: ate ${Edition.limits.maxSongsPerSetlist})" else "",
                    color = OxeColors.textDim,
                    modifier = Modifier.weight(1f),
                )
                // Every song plays pads from a bank, so adding is disabled until a bank exists.
                Button(onClick = { editIndex = -1 }, enabled = banks.isNotEmpty(), modifier = Modifier.height(48.dp)) {
                    addSongLabel()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Transicao entre musicas: ", color = OxeColors.textDim)
                ChipRow { transitionChips(vm, transitionMs) }
            }
            Text(
                if (transitionMs > 0f) "Ao trocar de musica, o som anterior (notas seguradas e pedal) some suavemente."
                else "Desligada: notas seguradas continuam soando ate soltar a tecla ou o pedal.",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            // The weight gives the list the remaining height, so it scrolls instead of pushing the
            // rows above off screen.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(setlist.songs) { i, song ->
                    songItem(i, song, setlist, vm, banks, songIndex) { editIndex = it }
                }
            }
        }
    }

    // ── Dialogos ────────────────────────────────────────────────────────
    when (dialog) {
        // The suggested name counts existing setlists, so with 2 setlists it reads "Show 3".
        ListDialog.Create -> TextInputDialog(
            "Nova setlist", "Show ${all.size + 1}", { dialog = null },
            { name -> vm.create(name) },
        )
        // Rename and Delete show a dialog only while a setlist is selected.
        ListDialog.Rename -> current?.let { s ->
            TextInputDialog(
                "Renomear setlist", s.name, { dialog = null },
                { name -> renameSetlist(vm, s, name) },
            )
        }
        ListDialog.Delete -> current?.let { s ->
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = { TextButton(onClick = { deleteSetlist(vm, s, { dialog = it }) }) { deleteConfirmLabel() } },
                dismissButton = { TextButton(onClick = { dialog = null }) { cancelLabel() } },
                title = { Text("Apagar \"${s.name}\"?") },
                text = { deleteWarning() },
            )
        }
        null -> Unit
    }
    // Index -1 never matches a song, so getOrNull gives null and the editor opens empty and saves
    // with addSong. An index past the end of the list, such as after songs were removed, takes the
    // same path.
    editIndex?.let { idx ->
        val existing = current?.songs?.getOrNull(idx)
        SongEditorDialog(
            vm = vm,
            initial = existing,
            banks = banks,
            onDismiss = { editIndex = null },
            onSave = { song -> if (existing == null) vm.addSong(song) else vm.updateSong(idx, song) },
            onDelete = if (existing != null) {{ vm.removeSong(idx) }} else null,
        )
    }
    // Closing happens in the view model, so the dialog stays up until it clears the message.
    message?.let { msg ->
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = { TextButton(onClick = vm::dismissMessage) { okLabel() } },
            text = { Text(msg) },
        )
    }
}
