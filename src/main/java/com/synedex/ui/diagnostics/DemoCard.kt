/*
 * Shows the settings block that moves a demo build to the full edition, and nothing outside the
 * demo edition. DemoCard collects the license activation flow and chooses between two branches.
 * Once activated, it shows the version, the device ID and an update check. Otherwise it lists the
 * demo limits and offers three ways to unlock: a PIX purchase when the catalog allows it,
 * restoring purchases (once automatically and then by button), and pasting an activation code tied
 * to the device ID. All input and messages live in remembered Compose state, and the async work
 * runs in composition-scoped coroutines.
 */
package com.synedex.ui.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.OxeApplication
import com.synedex.license.Edition
import com.synedex.ui.catalog.PixDialog
import com.synedex.ui.components.Section
import com.synedex.ui.theme.OxeColors
import kotlinx.coroutines.launch

/**
 * Bloco "Versao completa" do ajuste. So aparece na edicao demo.
 *
 * Ja ativada: mostra a versao, o ID do aparelho e o botao de atualizacao.
 * Ainda demo: lista os limites, oferece a compra por PIX (quando o catalogo
 * habilita), a restauracao de compras e a ativacao por codigo ligado ao ID
 * do aparelho.
 */
@Composable
fun DemoCard() {
    if (!Edition.isDemo()) return
    val context = LocalContext.current
    val app = context.applicationContext as OxeApplication
    val license = app.license
    // The card recomposes into the other branch whenever this flow emits, for example after an
    // activation made from the PIX dialog or the code button.
    val activated by license.activated.collectAsStateWithLifecycle()

    if (activated) {
        Section("Versao completa") {
            Text("Ativada neste aparelho. Obrigado por apoiar o SyneDex!",
                color = OxeColors.ok)
            Text("Versao ${Edition.versionLabel}", color = OxeColors.textDim)
            Text("ID do aparelho: ${license.deviceId}",
                color = OxeColors.textDim, fontFamily = FontFamily.Monospace)
            UpdateCheck()
        }
        // Returning here means the demo-only state below is never created while the edition is
        // activated.
        return
    }

    // code holds the pasted text. msg is shared by the copy button and the activate button, so
    // whichever acted last decides the message shown under the activate button.
    var code by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }

    val limits = Edition.limits
    Section("Versao demo - ativar a versao completa") {
        Text("Sons, efeitos, MIDI, metronomo e clique no fone funcionam completos. Na demo:",
            color = OxeColors.text)
        // The recording limit uses integer division, so maxRecordingMs of 150_000 is shown as 2
        // minutes and anything under 60_000 is shown as 0.
        Text(
            "- ${limits.stagePads} pads de instrumento no PALCO (somando os bancos)\n" +
                "- ${limits.maxSetlists} setlist com ate ${limits.maxSongsPerSetlist} musicas\n" +
                "- playback em ate ${limits.maxSongsWithTrack} musicas\n" +
                "- gravacoes de ate ${limits.maxRecordingMs / 60_000} minutos, em WAV\n" +
                "- ${limits.cuePads} pads de audio",
            color = OxeColors.textDim)

        // Compra por PIX: o botao so aparece quando o catalogo habilita a venda.
        val catalog by app.timbres.catalog.collectAsStateWithLifecycle()
        // Keyed on Unit, this refresh runs once each time the card enters composition. Until it
        // completes, pixEnabled and appPrice keep whatever value the flow already holds.
        LaunchedEffect(Unit) { app.timbres.refresh() }
        var pixOpen by remember { mutableStateOf(false) }
        if (catalog.pixEnabled) {
            Button(
                onClick = { pixOpen = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                // The price is appended only when it is not blank. For example, "R$ 20" gives "...
                // COM PIX (R$ 20)".
                Text(
                    "COMPRAR A VERSAO COMPLETA COM PIX" +
                        if (catalog.appPrice.isNotBlank()) " (${catalog.appPrice})" else "",
                )
            }
            Text(
                "Liberacao automatica assim que o banco confirmar. Ou, se preferir outra forma:",
                color = OxeColors.textDim,
            )
        }
        // pixOpen is checked outside the pixEnabled branch, so an open dialog stays open even if
        // the catalog later turns the sale off.
        if (pixOpen) {
            PixDialog(
                title     = "SyneDex - versao completa",
                product   = "app",
                deviceId  = license.deviceId,
                pix       = app.pix,
                onApproved = { license.activate(it) },
                onDismiss = { pixOpen = false },
            )
        }

        // Restaurar compras: uma tentativa automatica ao abrir e o botao manual.
        var restoreMsg by remember { mutableStateOf<String?>(null) }
        var restoring by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // A tentativa automatica so mostra aviso quando algo foi restaurado;
        // falhas ficam em silencio.
        LaunchedEffect(Unit) {
            // runCatching turns any failure into null. Only a result starting with "Compras
            // restauradas" is shown, so a silent attempt that finds nothing leaves restoreMsg
            // untouched.
            val auto = runCatching {
                app.restorePurchases(force = false)
            }.getOrNull()
            if (auto != null && auto.startsWith("Compras restauradas")) restoreMsg = auto
        }
        // Disabling the button while restoring is true prevents a second tap from starting an
        // overlapping restore. The flag is cleared after either outcome.
        OutlinedButton(
            enabled = !restoring,
            onClick = {
                restoring = true
                restoreMsg = "Procurando suas compras..."
                scope.launch {
                    val r = runCatching { app.restorePurchases(force = true) }
                    // A success string is shown as returned. A failure is prefixed with "Nao
                    // restaurou", and that prefix makes the message red.
                    restoreMsg = r.fold(
                        onSuccess = { it },
                        onFailure = { "Nao restaurou: ${it.message}" },
                    )
                    restoring = false
                }
            },
        ) { Text("JA COMPREI: RESTAURAR COMPRAS") }
        // The colour depends only on the "Nao" prefix, so a returned success string that starts
        // with "Nao" would also be shown as an error.
        restoreMsg?.let { m ->
            Text(m, color = if (m.startsWith("Nao")) OxeColors.danger else OxeColors.textDim)
        }

        Text("1. Envie este ID do aparelho ao comprar a versao completa:", color = OxeColors.text)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(license.deviceId, fontFamily = FontFamily.Monospace,
                fontSize = 22.sp, color = OxeColors.accent)
            OutlinedButton(onClick = {
                val cm = context.getSystemService(ClipboardManager::class.java)!!
                cm.setPrimaryClip(ClipData.newPlainText("ID do aparelho SyneDex", license.deviceId))
                msg = "ID copiado."
            }) { Text("COPIAR") }
        }

        Text("2. Cole aqui o codigo de ativacao que voce receber:", color = OxeColors.text)
        // take(400) caps pasted text at 400 characters. Clearing msg on each edit removes a stale
        // error as soon as the user changes the code.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(400); msg = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Codigo de ativacao") },
            minLines = 2,
        )
        // A non-null result from activate is treated as the failure reason and shown as "Nao
        // ativou: reason". A null result clears msg.
        Button(
            enabled = code.isNotBlank(),
            modifier = Modifier.height(48.dp),
            onClick = {
                msg = license.activate(code)?.let { "Nao ativou: $it" }
            },
        ) { Text("ATIVAR") }

        msg?.let { Text(it, color = if (it.startsWith("Nao")) OxeColors.danger else OxeColors.textDim) }

        UpdateCheck()

        Text(
            "Os limites so valem ao criar: o que voce ja montou sempre toca. " +
                "A ativacao nao precisa de internet e continua valendo se voce " +
                "reinstalar o app. Trocou de aparelho ou formatou? Peca um " +
                "codigo novo. https://download.example",
            color = OxeColors.textDim, style = MaterialTheme.typography.bodySmall)
    }
}

/** Botao que confere se ha versao nova do app e mostra o resultado ao lado. */
@Composable
private fun UpdateCheck() {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as OxeApplication
    val scope = rememberCoroutineScope()
    // Each UpdateCheck call keeps its own msg and busy state, which is lost when it leaves
    // composition.
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(enabled = !busy, onClick = {
            busy = true; msg = "Conferindo..."
            scope.launch {
                // check(force = true) yields either a version object or null. Null means no newer
                // version and reports the current label, while an exception becomes "Nao conferiu"
                // plus its message. busy is reset afterwards in both cases.
                msg = runCatching { app.updater.check(force = true) }.fold(
                    onSuccess = { it?.let { v -> "Versao ${v.versionName} disponivel." }
                        ?: "Voce ja esta na versao mais nova (${Edition.versionLabel})." },
                    onFailure = { "Nao conferiu: ${it.message}" },
                )
                busy = false
            }
        }) { Text("VERIFICAR ATUALIZACAO") }
        // weight(1f) lets the result text take the rest of the row beside the button instead of
        // pushing it off screen.
        msg?.let { Text(it, color = OxeColors.textDim, modifier = Modifier.weight(1f)) }
    }
}
