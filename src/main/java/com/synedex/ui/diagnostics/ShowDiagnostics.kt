/*
 * Builds the pre-show diagnostics screen from six state flows of ShowDiagnosticsViewModel and asks
 * the model to refresh once when the screen enters composition. The checklist, session log, daily
 * backups, soak test and full backup sections display that state and forward taps to model
 * methods. Dialogs come from two sources: local state (the opened session and the backup picked
 * for restore) and the model's full.pending, which shows the import confirmation. Export and
 * import go through system document pickers, and only a URI the user chose reaches the model.
 */
package com.synedex.ui.diagnostics

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.diag.FullBackup
import com.synedex.diag.LogLine
import com.synedex.diag.SessionSummary
import com.synedex.diag.SoakTest
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.components.Section
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostico do show: lista de verificacao antes do show, diario das sessoes, backups diarios
 * do banco, teste de resistencia e backup completo.
 */
@Composable
fun ShowDiagnostics(model: ShowDiagnosticsViewModel = viewModel()) {
    val checks by model.checks.collectAsStateWithLifecycle()
    val backgroundPlayback by model.backgroundPlayback.collectAsStateWithLifecycle()
    val sessions by model.sessions.collectAsStateWithLifecycle()
    val backups by model.backups.collectAsStateWithLifecycle()
    val soak by model.soak.collectAsStateWithLifecycle()
    val full by model.full.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // opened holds the session whose log dialog is shown, and restoring holds the backup file
    // waiting for confirmation. In both, null means no dialog. Both are held with remember, so
    // they last only across recompositions of this composable.
    var opened by remember { mutableStateOf<SessionEntry?>(null) }
    var restoring by remember { mutableStateOf<File?>(null) }

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition. The checklist's button calls refresh again on demand.
    LaunchedEffect(Unit) { model.refresh() }

    // A null uri means the picker was cancelled.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri: Uri? -> if (uri != null) model.exportAll(uri) }
    // OpenDocument takes a list of MIME types, so launching it with only the zip type limits the
    // picker to .zip files. The confirmation dialog further down is drawn whenever full.pending is
    // non-null.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? -> if (uri != null) model.stageImport(uri) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ShowChecklist(
            checks = checks,
            backgroundPlayback = backgroundPlayback,
            onPlayback = { model.setBackgroundPlayback(it) },
            onRefresh = { model.refresh() },
            onAction = { context.startActivity(it) },
        )

        Section("Diario das sessoes") {
            if (sessions.isEmpty()) Text("Nenhuma sessao gravada.", color = OxeColors.textDim)
            // Tapping a row stores its entry in opened, which draws SessionDialog further down.
            sessions.forEach { s -> SessionRow(s) { opened = s } }
        }

        Section("Backups diarios do banco") {
            if (backups.isEmpty()) Text("Nenhum backup ainda.", color = OxeColors.textDim)
            // RESTAURAR only stores the file in restoring. Nothing is restored until the
            // confirmation dialog further down is accepted.
            backups.forEach { f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f.name, color = OxeColors.text, style = monoValue, modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { restoring = f }) { Text(text = "RESTAURAR") }
                }
            }
        }

        SoakSection(soak, onStart = model::startSoak, onStop = { model.stopSoak() })

        // A message that starts with "Backup salvo" is drawn in the ok color. Any other message is
        // drawn in the danger color until tapped away.
        Section("Backup completo") {
            Text(
                "Banco, instrumentos, amostras e ajustes num arquivo .zip. Importar troca tudo e reinicia o app.",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while full.busy is set, so a second export or import
                // cannot be started from here while one is shown as running. EXPORTAR suggests
                // FullBackup.defaultFileName() as the new file's name.
                Button(enabled = full.busy == null, onClick = { exportLauncher.launch(FullBackup.defaultFileName()) }) {
                    Text(text = "EXPORTAR TUDO")
                }
                OutlinedButton(enabled = full.busy == null, onClick = { importLauncher.launch(arrayOf("application/zip")) }) {
                    Text(text = "IMPORTAR")
                }
            }
            // Progress is done divided by total, so 3 of 12 gives 0.25. The step text is shown
            // with "..." above the bar.
            full.busy?.let { step ->
                // total is 0 until the first progress call.
                val progress = if (full.total > 0) full.done.toFloat() / full.total else 0f
                Text("$step...", color = OxeColors.textDim)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }
            // Tapping the message clears it.
            full.message?.let { m ->
                Text(
                    m,
                    color = if (m.startsWith("Backup salvo")) OxeColors.ok else OxeColors.danger,
                    modifier = Modifier.clickable { model.clearFullMessage() },
                )
            }
        }
    }

    opened?.let { SessionDialog(model, it) { opened = null } }

    // restoring is cleared before model.restore(backup) is called, so the dialog closes at once,
    // while the captured backup still names the file.
    restoring?.let { backup ->
        AlertDialog(
            onDismissRequest = { restoring = null },
            confirmButton = {
                TextButton(onClick = { restoring = null; model.restore(backup) }) {
                    Text(
                        text = "RESTAURAR",
                        color = OxeColors.warn
                    )
                }
            },
            dismissButton = { TextButton(onClick = { restoring = null }) { Text(text = "CANCELAR") } },
            title = { Text(text = "Restaurar este backup?") },
            text = {
                Text(
                    text = "Bancos, pads e setlists voltam a como estavam nesse dia." +
                        " O estado atual e guardado antes. O app reinicia."
                )
            },
        )
    }

    // m describes the staged import. createdAt is read as epoch milliseconds and formatted in the
    // device's time zone. The size uses integer division by 1 shl 20 (1,048,576), so 3,500,000
    // bytes shows as 3 MB and anything under one MiB shows as 0 MB. Both dismissing and CANCELAR
    // call cancelImport.
    full.pending?.let { m ->
        AlertDialog(
            onDismissRequest = { model.cancelImport() },
            confirmButton = {
                TextButton(onClick = { model.confirmImport() }) {
                    Text(
                        text = "IMPORTAR E REINICIAR",
                        color = OxeColors.warn
                    )
                }
            },
            dismissButton = { TextButton(onClick = { model.cancelImport() }) { Text(text = "CANCELAR") } },
            title = { Text(text = "Importar este backup?") },
            text = {
                Text(
                    "Versao ${m.appVersion}, de ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(m.createdAt))}: " +
                        "${m.files} arquivo(s), ${m.bytes / (1 shl 20)} MB. Tudo o que esta no app agora e substituido.",
                )
            },
        )
    }
}

/**
 * Draws one row per check: an OK or "!" marker in a fixed 28 dp column so titles line up, the
 * title and detail, and a button only when the check carries an Intent. Only the row at index 0 is
 * wired to background playback.
 */
@Composable
private fun ShowChecklist(
    checks: List<CheckItem>,
    backgroundPlayback: Boolean,
    onPlayback: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onAction: (Intent) -> Unit,
) {
    Section("Antes do show") {
        checks.forEachIndexed { i, c ->
            // The first item is the background playback option: its whole row switches it.
            val toggle = if (i == 0) {
                // toggleable with Role.Switch makes the whole first row one accessible switch, and
                // each tap calls onPlayback with the flipped value.
                Modifier.toggleable(backgroundPlayback, role = Role.Switch, onValueChange = onPlayback)
            } else {
                Modifier
            }
            Row(
                toggle.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (c.ok) "OK" else "!",
                    color = if (c.ok) OxeColors.ok else OxeColors.warn,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(28.dp),
                )
                Column(Modifier.weight(1f)) {
                    Text(c.title, color = OxeColors.text)
                    Text(c.detail, color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall)
                }
                // onCheckedChange = null makes this Switch display-only. The row's toggleable
                // handles the tap, so one tap flips the setting exactly once instead of reaching
                // two click targets.
                if (i == 0) Switch(checked = backgroundPlayback, onCheckedChange = null)
                c.action?.let { intent -> OutlinedButton(onClick = { onAction(intent) }) { Text(c.actionLabel) } }
            }
        }
        OutlinedButton(onClick = onRefresh) { Text(text = "VERIFICAR DE NOVO") }
    }
}

/**
 * The name drops the file extension and gets "(atual)" for the current session. A null summary
 * reads "vazia". A summary that is not clean turns the line to the warn color. The whole column is
 * the tap target.
 */
@Composable
private fun SessionRow(entry: SessionEntry, onOpen: () -> Unit) {
    val s = entry.summary
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp)) {
        Text(entry.file.nameWithoutExtension + if (entry.current) " (atual)" else "", color = OxeColors.text, style = monoValue)
        Text(
            if (s == null) "vazia" else "${SessionSummary.durationLabel(s.durationMs)}, ${s.xruns} xruns, " +
                "${s.restarts} reinicio(s), ${s.crashes} queda(s), ${s.errors} erro(s), ${s.warnings} aviso(s)",
            color = if (s == null || s.clean) OxeColors.textDim else OxeColors.warn,
            fontSize = 12.sp,
        )
    }
}

/**
 * The LaunchedEffect is keyed on entry and problemsOnly, so switching chips reloads the lines and
 * cancels a load still running. Until the first load finishes, lines is empty and the list shows
 * nothing. EXPORTAR suggests a .txt name after the session and passes the chosen URI with the log
 * file to model.export.
 */
@Composable
private fun SessionDialog(model: ShowDiagnosticsViewModel, entry: SessionEntry, onDismiss: () -> Unit) {
    var problemsOnly by remember { mutableStateOf(false) }
    var lines by remember { mutableStateOf<List<LogLine>>(emptyList()) }
    LaunchedEffect(entry, problemsOnly) { lines = model.lines(entry.file, problemsOnly) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri: Uri? -> if (uri != null) model.export(entry.file, uri) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { launcher.launch(entry.file.nameWithoutExtension + ".txt") }) { Text(text = "EXPORTAR") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "FECHAR") } },
        title = { Text(entry.file.nameWithoutExtension) },
        text = {
            Column {
                ChipRow {
                    Chip(!problemsOnly, "Tudo") { problemsOnly = false }
                    Chip(problemsOnly, "So problemas") { problemsOnly = true }
                }
                // The maximum height bounds the lazy list, so a long log scrolls inside the dialog
                // while the chips and buttons stay in view.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                    items(lines) { line -> LogLineRow(line) }
                }
            }
        },
    )
}

/**
 * Colors a line by its level character: 'E' uses danger, 'W' uses warn, and any other level is
 * dim.
 */
@Composable
private fun LogLineRow(line: LogLine) {
    Text(
        text = line.display(),
        color = when (line.level) {
            'E' -> OxeColors.danger
            'W' -> OxeColors.warn
            else -> OxeColors.textDim
        },
        style = monoValue.copy(fontSize = 12.sp),
    )
}

/**
 * minutes and muted use rememberSaveable, so the choice survives configuration changes; they start
 * at 30 minutes with sound on. While a test runs, only PARAR TESTE is offered. Otherwise the
 * duration chips, the mute switch and INICIAR TESTE are shown.
 */
@Composable
private fun SoakSection(soak: SoakTest.Progress, onStart: (Long, Boolean) -> Unit, onStop: () -> Unit) {
    var minutes by rememberSaveable { mutableLongStateOf(30L) }
    var muted by rememberSaveable { mutableStateOf(false) }
    Section("Teste de resistencia") {
        Text(
            "Toca acordes, rajadas e trocas de pad sem parar e conta os xruns. Rode com o motor ligado.",
            color = OxeColors.textDim,
            style = MaterialTheme.typography.bodySmall,
        )
        // After a run the last progress stays, with running off.
        if (soak.durationMs > 0) {
            // The durationMs > 0 check above keeps this division off zero. For example, 15 of 30
            // minutes elapsed fills half the bar.
            if (soak.running) {
                LinearProgressIndicator(progress = { soak.elapsedMs.toFloat() / soak.durationMs }, modifier = Modifier.fillMaxWidth())
            }
            // Only xruns counted since the test started are reported. A counter at 105 that was
            // 100 at the start shows 5, in the danger color.
            val xruns = soak.xruns - soak.xrunsAtStart
            Text(
                (if (soak.running) "" else "Ultimo teste: ") +
                    "${SessionSummary.durationLabel(soak.elapsedMs)} de ${SessionSummary.durationLabel(soak.durationMs)}, " +
                    "${soak.notes} notas, ${soak.padChanges} trocas de pad, $xruns xruns",
                color = if (xruns > 0) OxeColors.danger else OxeColors.textDim,
            )
        }
        if (soak.running) {
            Button(onClick = onStop) { Text(text = "PARAR TESTE") }
        } else {
            ChipRow {
                listOf(10L, 30L, 60L, 120L).forEach { m -> Chip(minutes == m, "$m min") { minutes = m } }
            }
            SwitchRow("Sem som na caixa", muted) { muted = it }
            Button(onClick = { onStart(minutes, muted) }) { Text(text = "INICIAR TESTE") }
        }
    }
}
