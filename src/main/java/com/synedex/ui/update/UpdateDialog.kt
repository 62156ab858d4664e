/*
 * Shows an update prompt driven entirely by the updater's state flow: Idle draws nothing, while
 * the other states supply the release info shown in the title and notes. The body adds a progress
 * bar while downloading, an install hint, the failure message, or a permission warning. The
 * confirm button either opens the install-permission screen or launches update(info). Back or
 * outside taps snooze whenever dismissal is allowed, but the text button snoozes only from
 * Available and otherwise calls dismiss.
 */
package com.synedex.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.ui.theme.OxeColors
import com.synedex.update.AppUpdater
import kotlinx.coroutines.launch

/**
 * Dialog de auto-update. Mostra versao, notas, progresso
 * e o botao Atualizar. "AGORA NAO" fecha e adia a checagem (snooze).
 */
@Composable
fun UpdateDialog(updater: AppUpdater) {
    // Each new state recomposes the dialog, and collection pauses while the lifecycle is below
    // STARTED.
    val state by updater.state.collectAsStateWithLifecycle()
    // This scope is cancelled when the dialog leaves composition, which also cancels an update
    // launched from it.
    val scope = rememberCoroutineScope()
    val info: AppUpdater.Info? = when (val s = state) {
        is AppUpdater.State.Available -> s.info
        is AppUpdater.State.Downloading -> s.info
        is AppUpdater.State.Installing -> s.info
        is AppUpdater.State.Failed -> s.info
        // Returning here emits no AlertDialog at all, so the dialog disappears whenever the
        // updater goes back to Idle.
        AppUpdater.State.Idle -> return // nada a mostrar
    }
    // Only Downloading locks the dialog: it disables the confirm button and removes every way to
    // close it, while Failed and Installing stay closable.
    val busy = state is AppUpdater.State.Downloading
    val dismissable = !busy

    AlertDialog(
        onDismissRequest = { if (dismissable) updater.snooze() },
        title = { Text("Nova versao do SyneDex" + info?.let { ": ${it.versionName}" }.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                info?.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = OxeColors.text)
                }
                Text(
                    "Seus bancos, timbres, setlists e a ativacao continuam como estao.",
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
                when (val s = state) {
                    is AppUpdater.State.Downloading -> {
                        // A total of zero or less falls back to 0f, avoiding division by zero. For
                        // example, 5 of 10 MB gives 0.5.
                        val progress = if (s.total > 0) s.done.toFloat() / s.total else 0f
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                        // Integer division truncates to whole mebibytes, so 1.5 MB downloaded
                        // shows as 1, and anything under 1 MB shows as 0.
                        Text(
                            "Baixando ${s.done / (1024 * 1024)} de ${s.total / (1024 * 1024)} MB...",
                            color = OxeColors.textDim,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    is AppUpdater.State.Installing ->
                        Text("Confirme a instalacao na janela do Android.", color = OxeColors.ok,
                            modifier = Modifier.padding(top = 12.dp))
                    is AppUpdater.State.Failed ->
                        Text(s.message, color = OxeColors.danger, modifier = Modifier.padding(top = 12.dp))
                    else -> if (!updater.canInstall()) {
                        // Sem permissao -> avisa (o confirmButton ja aponta pra ela ao clicar)
                        Text("Na primeira vez o Android pede para permitir \"instalar apps desta fonte\": ative e volte aqui.",
                            color = OxeColors.warn, modifier = Modifier.padding(top = 12.dp))
                    }
                }
            }
        },
        confirmButton = {
            if (info != null && state !is AppUpdater.State.Installing) {
                // The button is hidden during Installing, because the system installer window
                // takes over at that point.
                Button(
                    enabled = !busy,
                    onClick = {
                        if (!updater.canInstall()) {
                            // Without install permission, the first tap only opens the settings
                            // screen. The user must return and tap again to start the update.
                            updater.openInstallPermission()
                        } else {
                            scope.launch { updater.update(info) }
                        }
                    },
                ) {
                    // From Failed, the same click retries update with the same info.
                    Text(if (state is AppUpdater.State.Failed) "TENTAR DE NOVO" else "ATUALIZAR")
                }
            }
        },
        dismissButton = {
            if (dismissable) {
                // Available means nothing has started yet, so the check is postponed. After a
                // failure or an install, the dialog is dismissed instead.
                TextButton(onClick = { if (state is AppUpdater.State.Available) updater.snooze() else updater.dismiss() }) {
                    Text(if (state is AppUpdater.State.Available) "AGORA NAO" else "FECHAR")
                }
            }
        },
    )
}
