/*
 * Builds the setlist management screen and its song editor on top of SetlistViewModel.
 * SetlistScreen collects the view model's flows, shows a dropdown to pick or manage setlists,
 * shows the song list and transition presets, and hosts the create, rename and delete dialogs.
 * Which dialog is open is held in remembered states (dialog, editIndex, expanded), which the
 * top-level action helpers read or change. SongEditorDialog keeps one MutableState per song field,
 * hands them to songEditorDialogContent to edit in place, and saveSong builds a Song from them on
 * save. A picked audio file is imported through the view model, and a file imported during the
 * session but not kept is passed to cleanupTrack when it is replaced, removed or the editor is
 * cancelled.
 */
package com.synedex.ui.setlist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.license.Edition
import com.synedex.setlist.Setlist
import com.synedex.setlist.SetlistSummary
import com.synedex.setlist.Song
import com.synedex.setlist.TrackController
import com.synedex.setlist.TrackStart
import com.synedex.stage.BankSummary
import com.synedex.stage.Fader
import com.synedex.stage.PadScene
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.stage.TextInputDialog
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import kotlin.math.round

/**
 * Selects which setlist-level dialog the when block after the main column draws; a null value in
 * dialogState means no dialog is shown.
 */
private enum class ListDialog { Create, Rename, Delete }

/**
 * Bold label for the button that calls vm.enterLive and then switches to the live screen.
 */
private val goLiveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u25B6  AO VIVO",
        fontWeight = FontWeight.Companion.Bold,
    )
}

private val createSetlistLabel: @Composable RowScope.() -> Unit = {
    Text(text = "NOVA SETLIST")
}

private val addSongLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ MUSICA")
}

/**
 * The setlist and the song delete prompts share this pair of labels.
 */
private val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "APAGAR",
        color = OxeColors.danger,
    )
}

/**
 * Dismiss label shared by the setlist delete prompt and the song delete prompt; tapping it only
 * closes the prompt.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CANCELAR")
}

/**
 * Body text used only in the setlist delete prompt, not in the song delete prompt.
 */
private val deleteWarning: @Composable () -> Unit = {
    Text(text = "As musicas desta setlist sao apagadas. Os bancos e pads continuam.")
}

/**
 * Label for the single button of the view model message dialog.
 */
private val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
}

/**
 * Each flow is collected with collectAsStateWithLifecycle, so collection stops while the lifecycle
 * is below STARTED. onGoLive runs right after vm.enterLive in the same click.
 */
@Composable
fun SetlistScreen(vm: SetlistViewModel, onGoLive: () -> Unit) {
    // The menu helpers take the states themselves, so each is kept beside its value.
    val allState = vm.all.collectAsStateWithLifecycle()
    val all by allState
    val currentState = vm.current.collectAsStateWithLifecycle()
    val current by currentState
    // Position of the song that is currently on stage; the row with the same index is drawn
    // highlighted.
    val songIndex by vm.songIndex.collectAsStateWithLifecycle()
    val transitionState = vm.transitionMs.collectAsStateWithLifecycle()
    val transitionMs by transitionState
    // Banks decide whether a song can be added and supply the bank names shown in each song row.
    val banks by vm.banks.collectAsStateWithLifecycle()
    // A non-null message opens an alert at the end of this function, and vm.dismissMessage closes
    // it.
    val message by vm.message.collectAsStateWithLifecycle()
    // Open state of the setlist dropdown; setlistMenuContent receives this MutableState and closes
    // the menu before each action.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // Shared with deleteSetlistAction and the menu helpers, which set or clear it through
    // setDialog.
    val dialogState = remember { mutableStateOf<ListDialog?>(null) }
    var dialog by dialogState
    var editIndex by remember { mutableStateOf<Int?>(null) } // -1 = nova, null = fecha

    // The export callback reads currentState when the document comes back, not when it is
    // launched, and exportSetlist does nothing if the user cancels (null uri) or no setlist is
    // open.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            exportSetlist(vm, currentState, uri)
        }
    // A cancelled picker returns null, and the let skips the import.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { vm.importSetlist(it) }
        }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // ── Setlist ativa (seletor + gerenciar) ─────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weighted Box is the anchor that the DropdownMenu positions itself against, so
            // the menu opens under the button.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { expanded = true },
                    modifier = Modifier.height(48.dp).widthIn(max = 420.dp),
                ) {
                    Text("SETLIST: ", color = OxeColors.textDim, maxLines = 1)
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                    // while the prefix and the arrow stay visible.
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
                    // The helper gets the State objects rather than values, so each click lambda
                    // reads the latest setlist list and current setlist.
                    setlistMenuContent(vm, allState, currentState, expandedState, dialogState, importLauncher, exportLauncher)
                }
            }
            // Enabled only when a setlist is open and has at least one song; a null current makes
            // the comparison false.
            Button(
                onClick = { vm.enterLive(); onGoLive() },
                enabled = current?.songs?.isNotEmpty() == true,
                modifier = Modifier.height(56.dp),
            ) { goLiveLabel() }
        }
        Spacer(Modifier.height(8.dp))

        // Copied into a local val so the null check below smart-casts; the delegated property
        // cannot be smart-cast.
        val setlist = current
        // With no setlist open, only the explanation and a create button are shown, and this
        // button opens the same dialog as the menu item.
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
                // In the limited edition the count gets the demo cap; with 3 songs and a cap of 5
                // it reads "3 musicas (demo: ate 5)".
                Text(
                    text = "${setlist.songs.size} musicas" + if (Edition.limited) " (demo: ate ${Edition.limits.maxSongsPerSetlist})" else "",
                    color = OxeColors.textDim,
                    modifier = Modifier.weight(1f),
                )
                // Adding needs at least one bank because a song always points at one; -1 opens the
                // editor for a new song.
                Button(onClick = { editIndex = -1 }, enabled = banks.isNotEmpty(), modifier = Modifier.height(48.dp)) {
                    addSongLabel()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Transicao entre musicas: ", color = OxeColors.textDim)
                ChipRow { transitionChips(vm, transitionState) }
            }
            // The hint follows the selected transition: any value above zero shows the fade text,
            // and 0 shows the "off" text.
            Text(
                if (transitionMs > 0f) "Ao trocar de musica, o som anterior (notas seguradas e pedal) some suavemente."
                else "Desligada: notas seguradas continuam soando ate soltar a tecla ou o pedal.",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            // The weight makes the list take the height left under the header rows and scroll
            // inside it.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No item keys are given, so rows are matched by position, and i is the index
                // passed to move and edit callbacks.
                itemsIndexed(setlist.songs) { i, song ->
                    songItem(i, song, setlist, vm, banks, songIndex) { editIndex = it }
                }
            }
        }
    }

    // ── Dialogos ────────────────────────────────────────────────────────
    when (dialog) {
        // The default name counts the setlists already there; with 3 of them the field starts as
        // "Show 4".
        ListDialog.Create -> TextInputDialog(
            "Nova setlist", "Show ${all.size + 1}", { dialog = null },
            { name -> vm.create(name) },
        )
        // Drawn only while a setlist is open; with none open the Rename value stays set but
        // nothing appears.
        ListDialog.Rename -> current?.let { s ->
            TextInputDialog(
                "Renomear setlist", s.name, { dialog = null },
                { name -> renameSetlistAction(vm, s, name) },
            )
        }
        // Confirming deletes the open setlist and clears the dialog state in one step through
        // deleteSetlistAction.
        ListDialog.Delete -> current?.let { s ->
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = { TextButton(onClick = { deleteSetlistAction(vm, s, dialogState) }) { deleteConfirmLabel() } },
                dismissButton = { TextButton(onClick = { dialog = null }) { cancelLabel() } },
                title = { Text("Apagar \"${s.name}\"?") },
                text = { deleteWarning() },
            )
        }
        null -> Unit
    }
    // getOrNull maps -1 or any stale index to null, so the editor then opens blank and saving adds
    // a new song instead of updating one.
    editIndex?.let { idx ->
        val existing = current?.songs?.getOrNull(idx)
        // Save chooses between add and update by whether an existing song was found, and delete is
        // offered only for an existing song.
        SongEditorDialog(
            model = vm,
            song = existing,
            banks = banks,
            onDismiss = { editIndex = null },
            onSave = { song -> if (existing == null) vm.addSong(song) else vm.updateSong(idx, song) },
            onDelete = if (existing != null) {{ vm.removeSong(idx) }} else null,
        )
    }
    // Shows any view model message in a plain alert; both dismissing and OK clear it in the view
    // model.
    message?.let { msg ->
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = { TextButton(onClick = vm::dismissMessage) { okLabel() } },
            text = { Text(msg) },
        )
    }
}

// Fila de la lista de setlist: los bancos y la canción activa se leen al componer cada fila.
@Composable
private fun songItem(
    i: Int,
    song: Song,
    list: Setlist,
    vm: SetlistViewModel,
    banks: List<BankSummary>,
    songIndex: Int,
    editing: (Int) -> Unit,
) {
    // Null when the song's bank no longer exists; SongRow then shows the red "BANCO APAGADO" line
    // in place of pad numbers.
    val bankInfo: BankSummary? = banks.firstOrNull { it.id == song.bankId }
    // Move limits use list.songs.size; with 5 songs, index 4 cannot move down.
    SongRow(
        index = i,
        song = song,
        bankName = bankInfo?.name,
        onStage = i == songIndex,
        canUp = i > 0,
        canDown = i < list.songs.size - 1,
        onUp = remember(vm, i) { { vm.moveSong(i, i - 1) } },
        onDown = remember(vm, i) { { vm.moveSong(i, i + 1) } },
        // The edit callback is remembered keyed only on i and reports that index.
        onClick = remember(i) { { editing(i) } },
    )
}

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
    // The rounded clip comes before the background and clickable, so both the fill and the ripple
    // keep the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (onStage) OxeColors.surfaceHigh else OxeColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows a 1-based number padded to two characters; index 4 is shown as " 5".
        Text(
            "${index + 1}".padStart(2),
            style = monoValue,
            color = if (onStage) OxeColors.accent else OxeColors.textDim,
            modifier = Modifier.width(32.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(
                song.name, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Pad numbers are shown 1-based; mainPad 0 with secondPad 3 reads "Bank - pad 1 / 4",
            // and the second part is added only when hasSecond is true.
            val pads = if (bankName == null) "BANCO APAGADO"
            else "$bankName - pad ${song.mainPad + 1}" +
                    if (song.hasSecond) " / ${song.secondPad + 1}" else ""

            // Blank parts are dropped before joining, so a song without details shows only the pad
            // text with no trailing separator.
            val linha = listOf(pads, song.details)
                .filter { it.isNotBlank() }
                .joinToString("  |  ")
            // The line turns to the danger color when the bank is missing.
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

// ============================================================================
// Dialog do editor de música (add/edit)
// ============================================================================

@Composable
private fun SongEditorDialog(
    model: SetlistViewModel,
    song: Song?,
    banks: List<BankSummary>,
    onDismiss: () -> Unit,
    onSave: (Song) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // These remember calls have no keys, so each field takes its start value once when the dialog
    // enters composition and keeps later edits until it leaves.
    val nameState = remember {
        mutableStateOf(song?.name ?: "")
    }
    val bankIdState = remember {
        // A new song starts on the view model's current bank, then the first bank in the list, and
        // is null when there are no banks.
        mutableStateOf<Long?>(song?.bankId ?: model.bank.value?.id ?: banks.firstOrNull()?.id)
    }
    val padsState = remember {
        mutableStateOf<List<PadScene>>(emptyList())
    }
    val mainPadState = remember {
        // A negative active pad is raised to 0; the bank-change effect later moves it off an empty
        // pad.
        mutableStateOf(song?.mainPad ?: model.activePad.value.coerceAtLeast(0))
    }
    val secondPadState = remember {
        // -1 means no secondary pad.
        mutableStateOf(song?.secondPad ?: -1)
    }
    val transposeState = remember {
        mutableStateOf(song?.transpose ?: 0)
    }
    val masterState = remember {
        // The master switch starts on only when the saved song has a master level.
        mutableStateOf(song?.master != null)
    }
    val masterLevelState = remember {
        // With no saved level, the slider starts at the view model's current master value.
        mutableStateOf(song?.master ?: model.master.value)
    }
    val bpmState = remember {
        // A saved BPM is cut to a whole number for the text field; 120.7 appears as "120".
        mutableStateOf(song?.bpm?.toInt()?.toString() ?: "")
    }
    val keyState = remember {
        mutableStateOf(song?.key ?: "")
    }
    val notesState = remember {
        mutableStateOf(song?.notes ?: "")
    }
    val trackFileState = remember {
        mutableStateOf<String?>(song?.trackFile)
    }
    val trackStartState = remember {
        mutableStateOf(song?.trackStart ?: TrackStart.Manual)
    }
    val trackLevelState = remember {
        // Playback level in dB, starting at 0 for songs without a saved level.
        mutableStateOf(song?.trackLevelDb ?: 0f)
    }

    // Importação de pista via Storage Access Framework (OpenDocument).
    // `trackPickState` guarda a importação em andamento.
    val trackPickState = remember { mutableStateOf<String?>(null) }
    // Import progress as a fraction; while it is non-null the audio picker button is disabled and
    // a progress bar is shown.
    val importingState = model.trackImporting.collectAsStateWithLifecycle()
    // The callback is kept across recompositions for the same model and song, so the launcher
    // always gets the same lambda.
    val onTrackPicked = remember(model, song) {
        { uri: Uri? ->
            onTrackPicked(model, trackPickState, song, trackFileState, uri)
        }
    }
    val trackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onTrackPicked,
    )

    // Used both for dismissing the dialog and for the Cancel button, so leaving without saving
    // always goes through the track cleanup check.
    val onDismissEditor = remember(model, song, onDismiss) {
        {
            onConfirmedCleanup(model, onDismiss, song, trackFileState)
        }
    }

    // Controls the song delete confirmation that is drawn after the editor dialog.
    val showDeleteState = remember { mutableStateOf(false) }

    // Ao trocar de banco, carrega os pads e descarta seleções que apontem para
    // pads inexistentes ou vazios.
    LaunchedEffect(bankIdState.value) {
        // The effect restarts on every bank change, including the first composition, so the pad
        // list always belongs to the selected bank.
        val bankId = bankIdState.value
        // With no bank selected the pad list becomes empty, and PadChooser shows its loading text.
        padsState.value = bankId?.let { model.padsOf(it) }.orEmpty()
        val current = padsState.value.getOrNull(mainPadState.value)
        // Moves the main pad when its index is out of range or points at an empty pad; for pads
        // [empty, A, B] with main 0 it becomes 1, and if every pad is empty indexOfFirst gives -1,
        // which is raised to 0.
        if (padsState.value.isNotEmpty() && current?.isEmpty != false) {
            mainPadState.value = padsState.value.indexOfFirst { !it.isEmpty }.coerceAtLeast(0)
        }
        // Clears the secondary choice when it is out of range or points at an empty pad; -1 also
        // finds no pad, so it stays -1.
        if (padsState.value.getOrNull(secondPadState.value)?.isEmpty != false) {
            secondPadState.value = -1
        }
    }

    // BPM só é válido se numérico e dentro da faixa 20..300.
    val bpm = bpmState.value.toIntOrNull()?.takeIf { it in 20..300 }

    // Fullscreen: sem a largura padrão da plataforma.
    Dialog(
        onDismissRequest = onDismissEditor,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // onDismiss gets the cleanup wrapper for Cancel, while onFinish gets the plain onDismiss,
        // so a save closes the editor without releasing the track the saved song now uses.
        songEditorDialogContent(
            song = song,
            onDelete = onDelete,
            onDismiss = onDismissEditor,
            bpmOverride = bpm,
            onSave = onSave,
            onFinish = onDismiss,
            showDeleteConfirm = showDeleteState,
            name = nameState,
            bankId = bankIdState,
            pads = padsState,
            padIndex = mainPadState,
            bpm = bpmState,
            secondaryPadIndex = secondPadState,
            transpose = transposeState,
            masterAdjust = masterState,
            volume = masterLevelState,
            key = keyState,
            notes = notesState,
            audioPath = trackFileState,
            trackStart = trackStartState,
            playbackDb = trackLevelState,
            banks = banks,
            model = model,
            launcher = trackLauncher,
            conversionProgress = importingState,
            conversionError = trackPickState,
        )
    }

    // Confirmação antes de apagar a música da setlist.
    if (showDeleteState.value && onDelete != null) {
        // Confirming closes this prompt, removes the song through onDelete, and closes the editor
        // with the plain onDismiss.
        AlertDialog(
            onDismissRequest = { showDeleteState.value = false },
            title = { Text("Apagar \"${song?.name}\" da setlist?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteState.value = false
                        onDelete()
                        onDismiss()
                    },
                ) { deleteConfirmLabel() }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteState.value = false },
                ) { cancelLabel() }
            },
        )
    }
}

// State readers and writers used by the song editor dialog, along with the
// callbacks for importing a track and for dismissing the editor.
private fun readTitleState(state: MutableState<String>): String {
    return state.value
}
private fun readIdState(state: MutableState<Long>): Long {
    return state.value
}
private fun readIndexState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeIndexState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readCountState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeCountState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readOffsetState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeOffsetState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readGainState(state: MutableState<Float>): Float {
    return state.value
}
private fun writeGainState(state: MutableState<Float>, value: Float) {
    state.value = value
}
private fun readArtistState(state: MutableState<String>): String {
    return state.value
}
private fun readFileState(state: MutableState<String>): String {
    return state.value
}
private fun readPathState(state: MutableState<String>): String {
    return state.value
}
private fun readTrackFileState(state: MutableState<String?>): String? {
    return state.value
}
private fun readStartState(state: MutableState<TrackStart>): TrackStart {
    return state.value
}
private fun readVolumeState(state: MutableState<Float>): Float {
    return state.value
}
private fun writeVolumeState(state: MutableState<Float>, value: Float) {
    state.value = value
}
private fun readNotesState(state: MutableState<String>): String {
    return state.value
}
/**
 * Runs when the audio picker returns; the error is cleared before each new import, and a cancelled
 * picker (null uri) leaves everything unchanged.
 */
private fun onTrackPicked(model: SetlistViewModel, errorState: MutableState<String?>, song: Song?, trackFileState: MutableState<String?>, uri: Uri?) {
    if (uri == null) return
    errorState.value = null
    model.importTrack(uri) { fileName, error ->
        if (fileName != null) {
            // Re-importing over a file imported in this session? Discard the old
            // one first so it isn't left orphaned when only the newest choice is kept.
            if (readTrackFileState(trackFileState) != song?.trackFile) {
                model.cleanupTrack(readTrackFileState(trackFileState))
            }
            // The new file replaces the previous choice only when the import produced a file name.
            trackFileState.value = fileName
        }
        // Set after every result, so a successful import with no error leaves the message cleared.
        errorState.value = error
    }
}
private fun onConfirmedCleanup(model: SetlistViewModel, onDismiss: () -> Unit, song: Song?, trackFileState: MutableState<String?>) {
    // Drops a track file imported in this session before closing the editor.
    if (readTrackFileState(trackFileState) != song?.trackFile) {
        // When the current path equals the saved one, including when both are null, nothing is
        // released; cancelling an edit that kept the saved track leaves that file in place.
        model.cleanupTrack(readTrackFileState(trackFileState))
    }
    onDismiss()
}
private fun readScenesState(state: MutableState<List<PadScene>>): List<PadScene> {
    return state.value
}
private fun readScenePickerState(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeScenePickerState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * All editor state is owned by the caller through the MutableState arguments, and this body only
 * reads and writes them. Saving goes through saveSong, never straight to onSave.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun songEditorDialogContent(
    song: Song?,
    onDismiss: () -> Unit,
    onSave: (Song) -> Unit,
    model: SetlistViewModel,
    name: MutableState<String>,
    bankId: MutableState<Long?>,
    pads: MutableState<List<PadScene>>,
    padIndex: MutableState<Int>,
    bpm: MutableState<String>,
    secondaryPadIndex: MutableState<Int>,
    transpose: MutableState<Int>,
    masterAdjust: MutableState<Boolean>,
    volume: MutableState<Float>,
    key: MutableState<String>,
    notes: MutableState<String>,
    audioPath: MutableState<String?>,
    trackStart: MutableState<TrackStart>,
    playbackDb: MutableState<Float>,
    banks: List<BankSummary>,
    bpmOverride: Int?,
    onDelete: (() -> Unit)?,
    showDeleteConfirm: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    conversionError: MutableState<String?>,
    conversionProgress: State<Float?>,
    onFinish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OxeColors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (song == null) "Nova musica" else "Editar musica",
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f),
            )
            if (onDelete != null) TextButton({ showDeleteConfirm.value = true }) { Text("Excluir", color = OxeColors.danger) }
            TextButton(onDismiss) { Text("Cancelar") }
            // Saving needs a non-blank name, a bank, and a main pad index that is in range and not
            // empty; typing "15" as BPM also blocks it, because it is not blank and bpmOverride is
            // null.
            val canSave = name.value.isNotBlank() && bankId.value != null &&
                pads.value.getOrNull(padIndex.value).let { it != null && !it.isEmpty } &&
                // BPM em branco e permitido; se digitou algo invalido, bloqueia
                (bpm.value.isBlank() || bpmOverride != null)
            // saveSong gets onFinish, not the cleanup dismiss, so the imported track stays because
            // the saved song now refers to it.
            Button({
                saveSong(
                    onSave, bpmOverride, onFinish, name, bankId, padIndex, secondaryPadIndex,
                    transpose, masterAdjust, volume, key, notes, audioPath, trackStart, playbackDb,
                )
            }, enabled = canSave, modifier = Modifier.height(48.dp)) { Text("SALVAR", fontWeight = FontWeight.Bold) }
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Input longer than 60 characters is cut while typing, and saveSong trims and cuts
            // again.
            OutlinedTextField(
                name.value, { name.value = it.take(60) },
                label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Section("BANCO")
            // Picking a bank changes bankIdState, which restarts the effect in SongEditorDialog to
            // reload pads and check both pad choices.
            ChipRow {
                banks.forEach { b ->
                    Chip(bankId.value == b.id, b.name) { bankId.value = b.id }
                }
            }
            Section("SOM PRINCIPAL (toca ao abrir a musica)")
            // The main pad cannot be "Nenhum"; allowNone is false here.
            PadChooser(pads.value, padIndex.value, false) { padIndex.value = it }
            Section("SOM SECUNDARIO (solo, refrao... um toque no modo ao vivo)")
            // The main pad is passed as exclude, so its chip is not offered as the secondary pad.
            PadChooser(
                pads.value,
                secondaryPadIndex.value,
                true,
                padIndex.value,
            ) { secondaryPadIndex.value = it }
            // layer/split/teclado/mixer/efeitos ficam nos pads (aba PALCO), nao na musica
            Text(
                "Layer, split, zonas do teclado, mixer e efeitos ficam nos pads (aba PALCO).",
                color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
            )
            Section("TRANSPOSICAO DA MUSICA")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Octave and semitone steps are clamped to -24..24; at 20, "++" gives 32, which is
                // cut to 24, and at -18, "--" gives -30, which is raised to -24.
                OutlinedButton({
                    transpose.value = (transpose.value - 12).coerceAtLeast(-24)
                }) { Text("--") }
                OutlinedButton({
                    transpose.value = (transpose.value - 1).coerceAtLeast(-24)
                }) { Text("-") }
                Text(Song.transposeLabel(transpose.value), Modifier.width(72.dp).padding(horizontal = 8.dp), style = monoValue)
                OutlinedButton({
                    transpose.value = (transpose.value + 1).coerceAtMost(24)
                }) { Text("+") }
                OutlinedButton({
                    transpose.value = (transpose.value + 12).coerceAtMost(24)
                }) { Text("++") }
                // The reset button appears only when the song is transposed.
                if (transpose.value != 0) {
                    TextButton({ transpose.value = 0 }) { Text("Zerar", color = OxeColors.accent) }
                }
            }
            Section("VOLUME")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ajustar o master ao abrir a musica", modifier = Modifier.weight(1f), color = OxeColors.textDim)
                Switch(checked = masterAdjust.value, onCheckedChange = { masterAdjust.value = it })
            }
            // The level slider uses Slider's default 0..1 range, and Fader.label turns the value
            // into the text beside it.
            if (masterAdjust.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Slider(
                        value = volume.value, onValueChange = { volume.value = it },
                        modifier = Modifier.weight(1f),
                    )
                    Text(Fader.label(volume.value), Modifier.width(80.dp).padding(start = 8.dp), style = monoValue)
                }
            }
            Section("ANDAMENTO E TOM")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only digits are kept, up to three, so the field holds at most 999; the 20..300
                // check happens in bpmOverride, and the field is marked as an error when something
                // was typed but is out of range.
                OutlinedTextField(
                    value = bpm.value,
                    onValueChange = { bpm.value = it.filter(Char::isDigit).take(3) },
                    label = { Text("BPM") }, singleLine = true,
                    isError = bpm.value.isNotBlank() && bpmOverride == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // Key text is limited to 12 characters, matching the limit used on save.
                OutlinedTextField(key.value, { key.value = it.take(12) }, label = { Text("Tom original") }, singleLine = true, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(6.dp))
            Section("PLAYBACK (AUDIO DE FUNDO)")
            Text(
                "Base, VS ou guia da musica: WAV, FLAC, MP3, M4A ou OGG (convertidos para WAV). Toca no modo ao vivo.",
                color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The shown name drops the extension, so "intro.wav" appears as "intro", followed
                // by the length formatted by TrackController.clock.
                val path = audioPath.value
                Text(
                    if (path == null) "Sem playback" else
                        "${path.substringBeforeLast('.')} (${TrackController.clock(model.trackDurationMs(path))})",
                    modifier = Modifier.weight(1f),
                )
                // Disabled while an import is running, so a second import cannot start until
                // progress is cleared.
                OutlinedButton({ launcher.launch(arrayOf("audio/*")) }, enabled = conversionProgress.value == null) {
                    Text(if (path == null) "ESCOLHER AUDIO" else "TROCAR")
                }
                // Removing goes through onTrackFileChanged, which releases the file only when it
                // is not the one saved with the song.
                if (path != null) TextButton({ onTrackFileChanged(path, song, model, audioPath) }) { Text("Remover", color = OxeColors.danger) }
            }
            // Progress is a 0..1 fraction; 0.42 reads "Convertendo... 42%".
            conversionProgress.value?.let { p ->
                Text("Convertendo... ${(p * 100).toInt()}%", color = OxeColors.accent)
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
            }
            conversionError.value?.let { Text(it, color = OxeColors.danger) }
            // Start mode and playback level are shown only when a track is set.
            if (audioPath.value != null) {
                Text("Inicio", color = OxeColors.textDim)
                ChipRow {
                    TrackStart.entries.forEach { s ->
                        Chip(trackStart.value == s, s.label) { onTrackStartChanged(s, trackStart) }
                    }
                }
                // "%+.0f" always shows a sign: -6 reads "-6 dB", 3 reads "+3 dB" and 0 reads "+0
                // dB".
                Text("Volume do playback: ${"%+.0f".format(playbackDb.value)} dB", color = OxeColors.textDim)
                // Each slider value is rounded, so the level moves in whole dB between -30 and +6.
                Slider(
                    value = playbackDb.value,
                    onValueChange = { playbackDb.value = round(it) },
                    valueRange = -30f..6f,
                )
                Text(
                    "Saida: caixa (saida principal). Fone separado: pendencia das proximas versoes.",
                    color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Notes are capped at 500 characters while typing and again on save.
            OutlinedTextField(
                notes.value, { notes.value = it.take(500) },
                label = { Text("Observacoes") }, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Monta a música a partir dos campos do editor, entrega em [onSave] e fecha o editor. */
private fun saveSong(
  onSave: (Song) -> Unit,
  bpm: Int?,
  onDismiss: () -> Unit,
  name: MutableState<String>,
  bankId: MutableState<Long?>,
  mainPad: MutableState<Int>,
  secondPad: MutableState<Int>,
  transpose: MutableState<Int>,
  masterAdjust: MutableState<Boolean>,
  master: MutableState<Float>,
  key: MutableState<String>,
  notes: MutableState<String>,
  trackFile: MutableState<String?>,
  start: MutableState<TrackStart>,
  trackLevelDb: MutableState<Float>,
) = onSave(
  Song(
    name.value.trim().take(60),
    bankId.value,
    mainPad.value,
    secondPad.value,
    transpose.value,
    if (masterAdjust.value) master.value else null,
    bpm?.toFloat(),
    key.value.trim().take(12),
    notes.value.trim().take(500),
    trackFile.value,
    start.value,
    trackLevelDb.value,
  ),
).also { onDismiss() }

/**
 * Called by "Remover": a file imported in this session is released at once, while the song's saved
 * file is kept because the saved song still uses it until a new save clears it; the field always
 * becomes null.
 */
private fun onTrackFileChanged(newFile: String, song: Song?, model: SetlistViewModel, state: MutableState<String?>) {
  if (newFile != song?.trackFile) model.cleanupTrack(newFile) // arquivo diferente do salvo na música: libera
  state.value = null
}

private fun onTrackStartChanged(start: TrackStart, state: MutableState<TrackStart>) {
  state.value = start
}

private fun onDismissSongEditor(
  onDismiss: () -> Unit,
  onDelete: () -> Unit,
  state: MutableState<Boolean>,
) = onDismiss().also { state.value = false }.also { onDelete() }

/**
 * Section header with fixed spacing above and below, in the accent color.
 */
@Composable
private fun Section(title: String) {
  Spacer(Modifier.height(10.dp))
  Text(title, style = MaterialTheme.typography.labelLarge, color = OxeColors.accent)
  Spacer(Modifier.height(4.dp))
}

/** Seletor de pad do banco (por índice) — opcional se [allowNone]. */
@Composable
private fun PadChooser(pads: List<PadScene>, selected: Int, allowNone: Boolean, exclude: Int = -1, onSelect: (Int) -> Unit) {
  // An empty list covers both a bank with no pads and the time before the bank-change effect has
  // loaded them, so the same loading text is shown in both cases.
  if (pads.isEmpty()) {
    Text("Carregando os pads do banco...", color = OxeColors.textDim)
    return
  }
  // A bank whose pads are all empty shows a warning instead of chips, so no pad can be selected
  // from it.
  if (pads.all { it.isEmpty }) {
    Text("Este banco nao tem pads com som. Crie os pads na aba PALCO.", color = OxeColors.warn)
    return
  }
  ChipRow {
    // "Nenhum" is shown only when allowNone is set and counts as selected for any negative index,
    // sending -1 when tapped.
    if (allowNone) Chip(selected < 0, "Nenhum", onClick = { onSelect(-1) })
    // Empty pads and the excluded index get no chip; a label is the 1-based number plus the name,
    // or the subtitle when the name is blank, cut to 28 characters.
    pads.forEachIndexed { i, p ->
      if (!p.isEmpty && i != exclude) Chip(i == selected, "${i + 1}  ${p.name.ifBlank { p.subtitle }}".take(28), onClick = { onSelect(i) })
    }
  }
}

private fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

private fun dialogOf(dialog: MutableState<ListDialog?>): ListDialog? = dialog.value

private fun selectedIndexOf(selectedIndex: MutableState<Int?>): Int? = selectedIndex.value

private fun setDialog(dialog: MutableState<ListDialog?>, value: ListDialog?) {
    dialog.value = value
}

/**
 * These readers return the State's value at call time, so click lambdas that call them see the
 * latest value, not the one from composition.
 */
private fun setlistSummaries(setlists: State<List<SetlistSummary>>): List<SetlistSummary> = setlists.value

private fun currentSetlist(current: State<Setlist?>): Setlist? = current.value

private fun transitionValue(transition: State<Float>): Float = transition.value

private fun exportSetlist(
    model: SetlistViewModel,
    current: State<Setlist?>,
    targetUri: Uri?,
) {
    // Nothing is exported when no setlist is open by the time the document returns.
    val activeSetlist = currentSetlist(current) ?: return
    // A cancelled document creation gives a null uri, and then nothing is exported.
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
    // One item per setlist, showing the name and song count; the open one is drawn in the accent
    // color and bold.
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
    // The divider is drawn only when at least one setlist is listed above it.
    if (setlistSummaries(setlists).isNotEmpty()) HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Novo setlist") },
        onClick = remember { { setMenuOpen(menuOpen, false); setDialog(dialog, ListDialog.Create) } },
    )
    // Starting the import closes the menu first; the accepted types are set in launchImportAction.
    DropdownMenuItem(
        text = { Text("Importar (.json ou .als)") },
        onClick = remember(importLauncher) { { launchImportAction(importLauncher, menuOpen) } },
    )
    // Rename, duplicate, export and delete are offered only while a setlist is open, and each acts
    // on that setlist.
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

/**
 * Closes the menu, then asks the view model to open the chosen setlist by id.
 */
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
    // The suggested file name is the setlist name with ".oxesetlist.json"; "Show 1" becomes "Show
    // 1.oxesetlist.json".
    exportLauncher.launch("${activeSetlist.name}.oxesetlist.json")
}

/**
 * A chip is marked selected only when the stored value equals its preset exactly, so a stored
 * value such as 750 marks no chip.
 */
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

/**
 * Renames the setlist captured when the rename dialog was drawn, by its id.
 */
private fun renameSetlistAction(model: SetlistViewModel, currentSetlist: Setlist, value: String) {
    model.rename(currentSetlist.id, value)
}

private fun deleteSetlistAction(
    model: SetlistViewModel,
    currentSetlist: Setlist,
    dialog: MutableState<ListDialog?>,
) {
    // Deletes by id first and then clears the dialog state, so the prompt closes in the same
    // click.
    model.delete(currentSetlist.id)
    setDialog(dialog, null)
}
