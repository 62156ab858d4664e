/*
 * Compose controls for recording the output. A horizontally scrolling row starts and stops
 * recording through the view model and shows elapsed time, megabytes, dropped frames and
 * conversion progress. It also opens a dialog that lists recordings with listen, export and delete
 * actions. All displayed values come from the view model's flows, collected with lifecycle
 * awareness, and every button calls back into a view model method. Export and delete each keep the
 * chosen file in local state until the document picker returns or the user confirms.
 */
package com.synedex.ui.recording

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.audio.RecordingFormat
import com.synedex.recording.RecordingFile
import com.synedex.setlist.TrackController
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.Chip
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue

/** Textos fixos dos botões e diálogos da barra de gravação. */
private val recordingsTitleLambda: @Composable () -> Unit = @Composable {
    Text("Gravacoes")
}

/**
 * Each of these button contents is a single top-level lambda instance, shared by every call site
 * that passes it as `content`.
 */
private val okButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("OK")
}

private val deleteWarningLambda: @Composable () -> Unit = @Composable {
    Text("O arquivo sai do aparelho. Exporte antes se quiser guardar.")
}

/**
 * Same text and colour as `deleteButtonLambda`. This one labels the confirmation button, while the
 * other labels the per-file button that only opens the confirmation.
 */
private val confirmDeleteButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("APAGAR", color = OxeColors.danger)
}

private val cancelButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("CANCELAR")
}

private val exportButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("EXPORTAR")
}

private val closeButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("FECHAR")
}

private val listButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("GRAVACOES")
}

private val deleteButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("APAGAR", color = OxeColors.danger)
}

/**
 * Controles de gravação da saída: REC/PARAR, tempo e tamanho da gravação em
 * curso, progresso da conversão e acesso à lista de gravações.
 */
@Composable
fun RecordBar(
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
    vm: RecordViewModel = viewModel(),
) {
    // `s` supplies `active`, `elapsedMs`, `bytes` and `droppedFrames`, so the whole row recomposes
    // whenever the recording state changes.
    val s by vm.state.collectAsStateWithLifecycle()
    val msg by vm.message.collectAsStateWithLifecycle()
    val converting by vm.converting.collectAsStateWithLifecycle()
    // Kept with `remember`, not `rememberSaveable`, so the list dialog closes again if the
    // composition is recreated, for example on a configuration change.
    var showList by remember { mutableStateOf(false) }

    // Horizontal scrolling keeps every control reachable when the label, timer, warning and
    // progress text all appear on a narrow screen.
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLabel) {
            Text("GRAVACAO", style = monoValue, color = OxeColors.textDim)
        }
        // The view model's `toggle` decides whether to start or stop. The button only mirrors
        // `s.active` in its colour and label.
        Button(
            onClick = { vm.toggle() },
            modifier = Modifier.height(44.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (s.active) OxeColors.danger else OxeColors.surfaceHigh,
                contentColor = OxeColors.text,
            ),
        ) { Text(if (s.active) "■ PARAR" else "● REC") }
        if (s.active) {
            // Bytes are divided by 1,048,576 and printed with no decimals, so 5,767,168 bytes is
            // 5.5 and shows as "6 MB". The format uses the default locale.
            Text(
                "${TrackController.clock(s.elapsedMs)}  ${"%.0f".format(s.bytes / 1_048_576.0)} MB",
                style = monoValue, color = OxeColors.danger,
            )
            // The dropped-frames warning appears only while recording and only when the count is
            // positive.
            if (s.droppedFrames > 0) {
                Text("perdeu ${s.droppedFrames} quadros", color = OxeColors.warn)
            }
        }
        // A null `converting` hides the progress text. Otherwise the fraction is multiplied by 100
        // and truncated, so 0.456 shows "45%".
        converting?.let { fraction ->
            Text("convertendo ${(fraction * 100).toInt()}%", color = OxeColors.accent)
        }
        TextButton(onClick = { showList = true }, content = listButtonLambda)
    }

    // The list dialog is composed outside the row, so it appears whether or not the row is
    // scrolled or visible.
    if (showList) RecordingsDialog(vm) { showList = false }

    // The message dialog stays up as long as `msg` is non-null. Both the OK button and an outside
    // dismiss call `dismissMessage`.
    msg?.let { text ->
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = { TextButton(onClick = vm::dismissMessage, content = okButtonLambda) },
            text = { Text(text) },
        )
    }
}

@Composable
private fun RecordingsDialog(vm: RecordViewModel, onDismiss: () -> Unit) {
    // `listening` holds a file name and is compared with each `file.name` to choose that row's
    // play or stop label.
    val files by vm.files.collectAsStateWithLifecycle()
    val listening by vm.listening.collectAsStateWithLifecycle()
    val format by vm.format.collectAsStateWithLifecycle()
    // Gravação aguardando o destino escolhido no seletor de documento.
    var pending by remember { mutableStateOf<RecordingFile?>(null) }
    // Gravação cuja exclusão aguarda confirmação.
    var deleting by remember { mutableStateOf<RecordingFile?>(null) }
    // The picker suggests `file.name` as the document name. The callback receives only a URI,
    // which is null if the user cancels, so the file to export is read from `pending`.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/*"),
    ) { uri ->
        pending?.let { file -> uri?.let { vm.export(file, it) } }
        // `pending` is cleared on both success and cancel, so a later picker result cannot export
        // a stale file.
        pending = null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = recordingsTitleLambda,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "Grava exatamente o que sai na caixa (instrumentos, efeitos, audios, " +
                        "playback; o clique so se nao estiver no fone). As gravacoes " +
                        "ficam no aparelho e nao entram no backup completo: exporte " +
                        "as que quiser guardar.",
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Formato ao parar a gravacao",
                    Modifier.padding(top = 8.dp),
                    color = OxeColors.textDim,
                )
                // One chip is shown per `RecordingFormat` entry, and only the one equal to the
                // current `format` is marked selected. Tapping a chip just stores the choice,
                // which applies when a recording stops.
                ChipRow {
                    RecordingFormat.entries.forEach { f ->
                        Chip(
                            label = f.label,
                            selected = format == f,
                            onClick = { vm.setFormat(f) },
                        )
                    }
                }
                Text(
                    "Durante o show grava sempre em WAV (sem risco para o som); ao " +
                        "parar, converte para o formato escolhido e apaga o WAV. Se a " +
                        "conversao falhar, o WAV fica.",
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The empty-state text is added alongside the explanatory texts above, which
                // always show.
                if (files.isEmpty()) {
                    Text("Nenhuma gravacao ainda.", Modifier.padding(top = 8.dp), color = OxeColors.textDim)
                }
                files.forEach { file ->
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    // The last extension is stripped from the name and the extension is taken from
                    // `file.file`, so "show1.flac" shows as "show1  (FLAC)". A name with no dot is
                    // shown whole.
                    Text("${file.name.substringBeforeLast('.')}  (${file.file.extension.uppercase()})")
                    // Size is shown with one decimal, so 12.34 shows as "12.3 MB".
                    Text(
                        "${TrackController.clock(file.durationMs)} - ${"%.1f".format(file.sizeMb)} MB",
                        style = monoValue, color = OxeColors.textDim,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Whether the tap starts or stops playback is up to `listen`. Only the row
                        // whose name matches `listening` shows "■ PARAR".
                        TextButton(onClick = { vm.listen(file) }) {
                            Text(if (listening == file.name) "■ PARAR" else "▶ OUVIR")
                        }
                        // `pending` must be set before `launch`, because the result callback reads
                        // it to know which recording the URI belongs to.
                        TextButton(onClick = {
                            pending = file
                            launcher.launch(file.name)
                        }, content = exportButtonLambda)
                        // This only marks the file for deletion. Nothing is removed until the
                        // confirmation dialog below is accepted.
                        TextButton(onClick = { deleting = file }, content = deleteButtonLambda)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonLambda) },
    )

    // The confirmation is composed after the list dialog, so it appears above it. `deleting` is
    // reset on confirm, cancel and outside dismiss, and `vm.delete` runs only on confirm.
    deleting?.let { file ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.delete(file)
                    deleting = null
                }, content = confirmDeleteButtonLambda)
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }, content = cancelButtonLambda)
            },
            title = { Text("Apagar \"${file.name.substringBeforeLast('.')}\"?") },
            text = deleteWarningLambda,
        )
    }
}
