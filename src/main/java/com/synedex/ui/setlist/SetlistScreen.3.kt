package com.synedex.ui.setlist

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.setlist.Song
import com.synedex.setlist.TrackStart
import com.synedex.stage.BankSummary
import com.synedex.stage.PadScene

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
    val nameState = remember {
        mutableStateOf(song?.name ?: "")
    }
    val bankIdState = remember {
        // Fallback order is the song's bank, then the currently loaded bank, then the first listed
        // bank. With no banks it stays null.
        mutableStateOf<Long?>(song?.bankId ?: model.bank.value?.id ?: banks.firstOrNull()?.id)
    }
    val padsState = remember {
        mutableStateOf<List<PadScene>>(emptyList())
    }
    val mainPadState = remember {
        // activePad can be negative, so new songs start on pad 0 at least.
        mutableStateOf(song?.mainPad ?: model.activePad.value.coerceAtLeast(0))
    }
    val secondPadState = remember {
        mutableStateOf(song?.secondPad ?: -1)
    }
    val transposeState = remember {
        mutableStateOf(song?.transpose ?: 0)
    }
    val masterState = remember {
        // Master override is on only when the song stored a level. The level below starts at the
        // current master so enabling it begins from that value.
        mutableStateOf(song?.master != null)
    }
    val masterLevelState = remember {
        mutableStateOf(song?.master ?: model.master.value)
    }
    val bpmState = remember {
        // toInt truncates, so a stored 120.7 shows as "120".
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
        mutableStateOf(song?.trackLevelDb ?: 0f)
    }

    // Importação de pista via Storage Access Framework (OpenDocument).
    // `trackPickState` guarda a importação em andamento.
    val trackPickState = remember { mutableStateOf<Any?>(null) }
    val importingState = model.trackImporting.collectAsStateWithLifecycle()
    // Keyed on model and song so the picker callback never writes to a stale song's state.
    val onTrackPicked = remember(model, song) {
        { uri: Uri? ->
            handleTrackPicked(model, trackPickState, song, trackFileState, uri)
        }
    }
    val trackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onTrackPicked,
    )

    val onDismissEditor = remember(model, song, onDismiss) {
        {
            dismissEditor(song, model, onDismiss, trackFileState)
        }
    }

    val showDeleteState = remember { mutableStateOf(false) }

    // Ao trocar de banco, carrega os pads e descarta seleções que apontem para
    // pads inexistentes ou vazios.
    LaunchedEffect(bankIdState.value) {
        val bankId = bankIdState.value
        // A null bank yields an empty pad list, so the main pad check above is skipped.
        padsState.value = bankId?.let { model.padsOf(it) }.orEmpty()
        val current = padsState.value.getOrNull(mainPadState.value)
        // If the bank has pads and the main pad is out of range or empty (null or true), jump to
        // the first non-empty pad. When every pad is empty, indexOfFirst gives -1, which is
        // coerced to 0.
        if (padsState.value.isNotEmpty() && current?.isEmpty != false) {
            mainPadState.value = padsState.value.indexOfFirst { !it.isEmpty }.coerceAtLeast(0)
        }
        // -1 means no second pad. getOrNull(-1) is null, so -1 stays -1, and a second pad that is
        // out of range or empty is cleared.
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
        SongEditorContent(
            song,
            onDelete,
            onDismissEditor,
            bpm,
            onSave,
            onDismiss,
            showDeleteState,
            nameState,
            bankIdState,
            padsState,
            mainPadState,
            bpmState,
            secondPadState,
            transposeState,
            masterState,
            masterLevelState,
            keyState,
            notesState,
            trackFileState,
            trackStartState,
            trackLevelState,
            banks,
            model,
            trackLauncher,
            importingState,
            trackPickState,
        )
    }

    // Confirmação antes de apagar a música da setlist.
    if (showDeleteState.value && onDelete != null) {
        // Confirm closes this prompt, deletes, then closes the editor too.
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
                ) {}
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteState.value = false },
                ) {}
            },
        )
    }
}
