/*
 * Takes an e-mail, asks PixClient to create a Pix charge for the product, shows its QR image and
 * copy-paste text, and polls the charge status until it is approved or over. The state fields
 * charge and resumingId choose one of three views, and a pending id kept by pix for the product
 * lets a reopened dialog skip creation and resume polling. The LaunchedEffect keyed on paymentId
 * starts once an id exists from either source and hands an approved code to onApproved. A null
 * result from onApproved clears the pending Pix and switches to the finished view. The text,
 * confirm and dismiss slots branch on the same state order: done, then nothing to track, then
 * charge or resume.
 */
package com.synedex.ui.catalog

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synedex.catalog.PixClient
import com.synedex.ui.theme.OxeColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Compra por Pix (QR) com liberação automática, por consulta (polling) do status.
 *
 * Fluxo: gera o Pix e mostra o QR → o usuário paga no app do banco → o status é consultado
 * sozinho → quando aprovado, o código é entregue a onApproved. Sem digitar nada.
 */
@Composable
fun PixDialog(
    title: String,
    /** Produto comprado; também é a chave do Pix pendente. */
    product: String,
    /** Id do aparelho, enviado ao gerar e ao consultar o Pix. */
    deviceId: String,
    pix: PixClient,
    /** Chamado com o código quando aprovado. Devolve null se deu certo, ou a msg de erro. */
    onApproved: (String) -> String?,
    onDismiss: () -> Unit,
) {
    // The create call from the generate button runs in this scope, so it is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    var email by remember { mutableStateOf(pix.email) }
    var charge by remember { mutableStateOf<PixClient.Charge?>(null) }
    // Pix de uma tentativa anterior para este produto: retoma o polling em vez de gerar outro.
    var resumingId by remember { mutableStateOf(pix.pending(product)) }
    // True only while the create call runs; it disables the generate button and every dismiss path
    // except the final OK.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the success message; once non-null it ends the polling loop and every slot switches to
    // the finished view.
    var done by remember { mutableStateOf<String?>(null) }

    /** Id da cobrança acompanhada — a nova ou uma retomada. */
    val paymentId = charge?.paymentId ?: resumingId

    // Polling de 4s ate confirmar ou expirar. Quem fecha o dialogo sem pagar pode voltar
    // depois: o Pix pendente e retomado.
    LaunchedEffect(paymentId) {
        // With no charge and no pending id the effect does nothing; it restarts when paymentId
        // changes, for example from null to the new charge id after create.
        val pid = paymentId ?: return@LaunchedEffect
        while (done == null) {
            // A failed call becomes null and falls through to the delay, so a transient error just
            // means another try 4 s later; any status other than Approved or Over also waits.
            val result = runCatching { pix.status(pid, deviceId) }.getOrNull()
            when {
                result is PixClient.Status.Approved -> {
                    // If the code is accepted, onApproved returns null, the pending Pix is cleared
                    // and done is set. If it is rejected, the message is shown and the pending id
                    // is kept, so reopening the dialog resumes polling the same payment.
                    val msg = onApproved(result.code)
                    if (msg == null) {
                        pix.clear(product)
                        done = "Pagamento confirmado!"
                    } else error = msg          // o código não destravou: avisa, sem limpar o Pix
                    // Polling stops here on both branches; after an error the dialog stays on the
                    // charge or resume view.
                    return@LaunchedEffect
                }
                result is PixClient.Status.Over -> {
                    // expirado/cancelado: para de consultar e libera para um novo Pix
                    pix.clear(product)
                    // Clearing both makes paymentId null, so the UI returns to the e-mail form,
                    // and the effect restarted with null exits at once.
                    charge = null; resumingId = null
                    error = "Este Pix expirou ou foi cancelado (${result.status}). Gere um novo."
                    return@LaunchedEffect
                }
            }
            delay(4_000)
        }
    }

    // Outside taps are ignored while busy, so a create in progress cannot be abandoned that way.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when {
                    done != null -> Text(done!!, color = OxeColors.ok, fontWeight = FontWeight.Bold)

                    // The form appears only when there is neither a new charge nor a pending id to
                    // track.
                    charge == null && resumingId == null -> {
                        Text(
                            "Pagamento por Pix: a liberacao e automatica assim que o banco confirmar, " +
                                "sem precisar de codigo.",
                        )
                        // Editing the e-mail clears any earlier error, such as a failed create.
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it; error = null },
                            label = { Text("Seu e-mail (exigido pelo Mercado Pago)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "Aparelho: $deviceId",
                            color = OxeColors.textDim,
                            fontFamily = FontFamily.Monospace,
                        )
                    }

                    // A resumed payment has only an id and no charge data, so it falls to the else
                    // view; the QR and copy button exist only for a charge created in this dialog.
                    charge != null -> {
                        val c = charge!!
                        Text("Pague ${c.amountLabel} com Pix no app do seu banco:", fontWeight = FontWeight.Bold)
                        // QR em base64 vindo da cobrança.
                        val bmp = remember(c.qrBase64) {
                            runCatching {
                                val b = Base64.decode(c.qrBase64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(b, 0, b.size)
                            }.getOrNull()
                        }
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "QR Code Pix",
                                modifier = Modifier
                                    .size(220.dp)
                                    .background(Color.White)
                                    .padding(8.dp)
                                    .align(Alignment.CenterHorizontally),
                            )
                        }
                        Text("Ou use o Pix copia e cola:", color = OxeColors.textDim)
                        // Only the first 60 characters are shown as a preview; the button below
                        // copies the full string.
                        Text(c.qr.take(60) + "...", color = OxeColors.textDim,
                            fontFamily = FontFamily.Monospace)
                        Button(
                            onClick = { clipboard.setText(AnnotatedString(c.qr)) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("COPIAR PIX") }

                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(
                                "Aguardando o pagamento... pode deixar esta tela aberta. O Pix vale 30 minutos.",
                                color = OxeColors.info,
                            )
                        }
                    }

                    // Retomando um Pix de uma tentativa anterior.
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(
                                "Conferindo um Pix gerado antes para este item...",
                                color = OxeColors.info,
                            )
                        }
                    }
                }
                // The error line sits below whichever view is active, so create, approval and
                // expiry messages all appear here.
                error?.let { Text(it, color = OxeColors.danger) }
            }
        },
        confirmButton = {
            when {
                done != null -> Button(onClick = onDismiss) { Text("OK") }   // confirmado: a ação é fechar
                charge == null && resumingId == null -> {
                    // Both conditions are required: no create in flight and a non-blank e-mail.
                    val canGenerate = !busy && email.isNotBlank()
                    Button(
                        enabled = canGenerate,
                        onClick = {
                            busy = true; error = null
                            scope.launch {
                                // On success the e-mail is saved and charge is set, which changes
                                // paymentId and starts the polling effect; on failure the
                                // exception message is shown, or a fallback when it has none.
                                runCatching { pix.create(product, deviceId, email) }
                                .onSuccess {
                                    pix.email = email       // lembra para a próxima vez
                                    charge = it
                                }
                                .onFailure { error = it.message ?: "Nao foi possivel gerar o Pix" }
                                // Reset after either outcome, so the button returns to its
                                // generate label and the dialog can be dismissed again.
                                busy = false
                            }
                        },
                    ) { Text(if (busy) "GERANDO..." else "GERAR PIX") }
                }
                // Pix gerado/retomado mas ainda não pago: não há o que confirmar.
                else -> {}
            }
        },
        dismissButton = {
            when {
                // Once done there is no dismiss button; the OK confirm button is the only way out.
                done != null -> {}
                // Closing from the charge or resume view does not clear the pending Pix, which is
                // why its label says waiting continues on reopen.
                charge == null && resumingId == null ->
                    TextButton(onClick = onDismiss, enabled = !busy) { Text("CANCELAR") }
                else -> TextButton(onClick = onDismiss, enabled = !busy) { Text("FECHAR (continua esperando)") }
            }
        },
    )
}
