/*
 * Builds the Compose screens for browsing, downloading, previewing, unlocking and buying timbres,
 * all driven by the TimbreStore held by the application object. The store's catalog, status and
 * unlocked flows are collected with lifecycle awareness, and the screens recompose from them. User
 * actions call store methods such as install, installKit, unlock, cancel and dismiss instead of
 * changing that state locally. CatalogDialog owns the dialog-level state: the item being unlocked
 * or bought, the restore message and one preview player. It passes MutableState holders down, so
 * buttons inside a row can open PackCodeDialog or PixDialog at the top level. WelcomeDialog is a
 * three-page first-run wizard that leaves its first page once the store reports a finished
 * download.
 */
package com.synedex.ui.catalog

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.OxeApplication
import com.synedex.catalog.ServerHost
import com.synedex.catalog.TimbreCatalog
import com.synedex.catalog.TimbreItem
import com.synedex.catalog.TimbreStore
import com.synedex.ui.theme.OxeColors
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Catalog dialogs: download status, the catalog browser, the welcome flow
// and the unlock-code dialog.

private fun store(context: Context): TimbreStore =
    (context.applicationContext as OxeApplication).timbres

/**
 * Emits one store status straight into the caller's layout, with no container of its own. Idle
 * draws nothing. Downloading shows sizes in whole megabytes by integer division, so 1,500,000
 * bytes done of 3,000,000 reads "1 de 2 MB".
 */
@Composable
fun CatalogStatus(
    status: TimbreStore.Status,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    when (status) {
        TimbreStore.Status.Idle -> Unit
        is TimbreStore.Status.Downloading -> {
            // The step suffix appears only for multi-step downloads: step 2 of 3 gives " (2 de
            // 3)", and a single-step download gets no suffix.
            val step = if (status.steps > 1) " (${status.step} de ${status.steps})" else ""
            Text("Baixando ${status.itemName}$step: " +
                "${status.done / (1024 * 1024)} de ${status.total / (1024 * 1024)} MB",
                color = OxeColors.info)
            // The fraction is done over total, so 3 MB of 12 MB fills a quarter of the bar. A zero
            // total would divide by zero, so the bar shows empty instead.
            LinearProgressIndicator(
                progress = {
                    if (status.total > 0L) status.done.toFloat() / status.total else 0f
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            )
            TextButton(onClick = onCancel) { Text("CANCELAR") }
        }
        is TimbreStore.Status.Importing -> {
            // Importing has no byte counts and no cancel button, so only the name and an
            // indeterminate bar are shown.
            Text("Importando ${status.itemName}...", color = OxeColors.info)
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        }
        is TimbreStore.Status.Done -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the message take the remaining width and pushes the button to the
            // end of the row.
            Text(status.message, color = OxeColors.ok, modifier = Modifier.weight(1f))
            // Callers wire onDismiss to store.dismiss, so OK hands clearing the message back to
            // the store.
            TextButton(onClick = onDismiss) { Text("OK") }
        }
        is TimbreStore.Status.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Failures use the same layout as Done, with the danger color and a close label.
            Text(status.message, color = OxeColors.danger, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("FECHAR") }
        }
    }
}

/**
 * Only Downloading and Importing count as busy. Done and Failed re-enable the controls while their
 * message is still shown.
 */
private val TimbreStore.Status.busy: Boolean
    get() = this is TimbreStore.Status.Downloading || this is TimbreStore.Status.Importing

/**
 * Full-screen catalog browser with kits first and then items grouped by category. It refreshes the
 * catalog once on open and ignores close requests while a download or import is running.
 */
@Composable
fun CatalogDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // With no keys, the store is looked up once and kept for as long as the dialog stays composed.
    val store = remember { store(context) }
    val catalog by store.catalog.collectAsStateWithLifecycle()
    val status by store.status.collectAsStateWithLifecycle()
    val soundFonts by (context.applicationContext as OxeApplication).soundFonts.files
        .collectAsStateWithLifecycle()
    val samplers by (context.applicationContext as OxeApplication).samplers.instruments
        .collectAsStateWithLifecycle()
    // Ids whose paid content has been unlocked.
    val unlocked by store.unlocked.collectAsStateWithLifecycle()
    // Keyed on Unit, so the refresh runs once when the dialog enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { store.refresh() }
    // Reads both installed lists before asking the store.
    val isInstalled: (TimbreItem) -> Boolean = { item ->
        soundFonts.hashCode()
        samplers.hashCode()
        store.isInstalled(item)
    }
    // The device id is read once and shown in the code dialogs. It is also passed to the Pix
    // dialog and to each item's buy link.
    val myDeviceId = remember { (context.applicationContext as OxeApplication).license.deviceId }
    // One shared preview player, released when the dialog leaves.
    val player = remember { PreviewPlayer() }
    // Disposing the dialog closes the shared player, which ends any preview that is still
    // sounding.
    DisposableEffect(Unit) { onDispose { player.close() } }
    // The item whose code is being asked for, or null.
    val unlockingState = remember { mutableStateOf<TimbreItem?>(null) }
    // Row buttons set this holder through codeFor. PackCodeDialog calls onDismiss when the unlock
    // returns null, and that clears the holder and closes the dialog.
    var unlocking by unlockingState
    // Returning the store's unlock result lets PackCodeDialog show a rejected code as an error
    // instead of closing.
    unlocking?.let { item ->
        PackCodeDialog(item, myDeviceId,
            onUnlock = { code -> store.unlock(item, code) },
            onDismiss = { unlocking = null })
    }
    // Code entry without an item: one code tries every locked item.
    var enteringCode by remember { mutableStateOf(false) }
    // Paid item being bought through Pix, or null.
    val purchasingState = remember { mutableStateOf<TimbreItem?>(null) }
    // Row buttons set this holder through pixFor, and a non-null value shows PixDialog for that
    // item.
    var purchasing by purchasingState
    val app = context.applicationContext as OxeApplication
    // The code callback unlocks the item first. A non-null error from unlock returns the "Pago,
    // mas..." message and skips the install. Otherwise it starts the install and returns null. The
    // last lambda clears the holder.
    purchasing?.let { item ->
        PixDialog(
            "${item.name} (${item.price})",
            item.id, myDeviceId, app.pix,
            { code ->
                store.unlock(item, code)?.let { err -> return@PixDialog "Pago, mas o codigo nao foi aceito: $err" }
                store.install(item)
                null
            },
            { purchasing = null })
    }
    // With no item, the entered code goes to store::unlockAny rather than to one item's unlock.
    if (enteringCode) {
        PackCodeDialog(item = null, deviceId = myDeviceId,
            onUnlock = store::unlockAny, onDismiss = { enteringCode = false })
    }
    // The state objects are kept as well as the delegated vars, so the holders can be handed to
    // restorePurchasesReport, which writes them from a coroutine.
    val restoreMsgState = remember { mutableStateOf<String?>(null) }
    var restoreMsg by restoreMsgState
    val restoringState = remember { mutableStateOf(false) }
    var restoring by restoringState
    val scope = rememberCoroutineScope()
    // Quiet restore on open: only a successful result is shown.
    LaunchedEffect(Unit) {
        // runCatching turns a thrown error into null. Only a message beginning "Compras
        // restauradas" is shown, so any other message or a failure on open leaves the hint text in
        // place.
        val m = runCatching { app.restorePurchases(false) }.getOrNull()
        if (m != null && m.startsWith("Compras restauradas")) restoreMsg = m
    }
    // usePlatformDefaultWidth = false lets the column below fill the whole window rather than the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = { if (!status.busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The outer padding sits outside the clip and forms a margin around the card. The inner
        // padding sits inside the background.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(OxeColors.surface)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("BAIXAR TIMBRES",
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // Disabled while busy, so a code cannot unlock and install in the middle of
                // another download.
                TextButton(onClick = { enteringCode = true }, enabled = !status.busy) {
                    Text("TENHO UM CODIGO")
                }
                TextButton(onClick = onDismiss, enabled = !status.busy) {
                    Text("FECHAR")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Setting restoring and the message before launching disables the button at once
                // and shows progress text while the search runs. The coroutine resets restoring
                // when it finishes.
                TextButton(onClick = {
                    restoring = true
                    restoreMsg = "Procurando suas compras..."
                    scope.launch {
                        restorePurchasesReport(app, restoreMsgState, restoringState)
                    }
                }, enabled = !status.busy && !restoring) {
                    Text("RECUPERAR COMPRAS")
                }
                // Colors follow the message: no message is dim, a message beginning "Nao" is
                // danger, and anything else is ok. That includes the interim "Procurando..." text.
                Text(restoreMsg ?: "Reinstalou o app? Suas compras voltam aqui.",
                    color = when {
                        restoreMsg == null -> OxeColors.textDim
                        restoreMsg!!.startsWith("Nao") -> OxeColors.danger
                        else -> OxeColors.ok
                    },
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f))
            }
            // On a metered connection the Wi-Fi advice is appended and the whole line switches to
            // the warning color.
            Text("Timbres gratuitos e de licenca livre. O app so usa a internet " +
                "aqui; no show tudo funciona sem conexao." +
                if (store.metered) " Voce esta em dados moveis: prefira o Wi-Fi " +
                "para arquivos grandes." else "",
                color = if (store.metered) OxeColors.warn else OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall)
            // Shown above the list, so progress from a row's install or a kit download appears in
            // one place.
            CatalogStatus(status, onCancel = store::cancel, onDismiss = store::dismiss)
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The "kit-" and "cat-" prefixes keep kit keys and category header keys apart from
                // each other in the one LazyColumn.
                catalog.kits.forEach { kit ->
                    item(key = "kit-${kit.id}") {
                        Column(modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(OxeColors.surfaceHigh).padding(12.dp)) {
                            Text("${kit.name}  (${kit.sizeLabel})", color = OxeColors.accent,
                                fontWeight = FontWeight.Bold)
                            Text(kit.description, color = OxeColors.textDim,
                                style = MaterialTheme.typography.bodySmall)
                            // Disabled while busy, like every install button, so only one download
                            // runs from this screen at a time.
                            Button(onClick = { store.installKit(kit) },
                                enabled = !status.busy, modifier = Modifier.padding(top = 6.dp).height(48.dp)) {
                                Text("BAIXAR KIT")
                            }
                        }
                    }
                }
                // Hidden items are listed only once their id is unlocked.
                val visibleItems = catalog.items.filter { !it.hidden || it.id in unlocked }
                // distinct keeps categories in order of first appearance. Items in categories A,
                // B, A give headers A then B, with both A items under A.
                visibleItems.map { it.category }.distinct().forEach { category ->
                    item(key = "cat-$category") {
                        Text(category.uppercase(), color = OxeColors.accent,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    // Rows are keyed by item id, so ids must be unique across all visible items
                    // for the list keys to stay valid.
                    items(visibleItems.filter { it.category == category },
                        key = { it.id }) { entry ->
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(OxeColors.surfaceHigh).padding(12.dp)) {
                            // Calling isInstalled in the row reads the collected SoundFont and
                            // sampler lists during composition, so an INSTALADO label reappears or
                            // disappears when either list changes.
                            CatalogItemContent(entry, isInstalled, store, unlocked, status, player,
                                myDeviceId, catalog, purchasingState, context, unlockingState)
                        }
                    }
                }
            }
        }
    }
}

// One entry of the catalog list: cover, name and details, install state, and purchase actions for paid items.
@Composable
private fun CatalogItemContent(
    item: TimbreItem,
    installed: (TimbreItem) -> Boolean,
    store: TimbreStore,
    unlocked: Set<String>,
    status: TimbreStore.Status,
    preview: PreviewPlayer,
    deviceId: String,
    catalog: TimbreCatalog,
    pixFor: MutableState<TimbreItem?>,
    context: Context,
    codeFor: MutableState<TimbreItem?>,
) {
    // The nested content lambdas take no parameters, so each later use of it in this function
    // refers to this item.
    val it: TimbreItem = item
    // A minimum height of 56dp keeps the row tall even when it has no cover and short text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    if (it.cover.isNotBlank()) {
                        // The cover and its 12dp gap appear only for a non-blank cover, so
                        // rows without one start their text flush left.
                        CoverImage(it.cover)
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                    Column(
                        modifier = Modifier.weight(1f, true),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                text = it.name,
                                fontWeight = FontWeight.SemiBold
                            )
                            run {
                                // Stays empty for free items, so their details line has no
                                // price segment.
                                var price: String = ""
                                if (it.paid) {
                                    // Blank partner or style segments are dropped. Price
                                    // "5,00", partner "X" and style "lo-fi" give "5,00 | por X
                                    // | lo-fi | ", and the trailing separator joins onto
                                    // sizeLabel.
                                    price = "${it.price}${(if (it.partner.isBlank()) "" else " | por ${it.partner}")}${(if (it.style.isBlank()) "" else " | ${it.style}")} | "
                                }
                                run {
                                    // A free item with description "Desc", size "1 MB" and
                                    // license "CC0" gives "Desc  1 MB | CC0", with two spaces
                                    // after the description.
                                    val info: String = "${it.description}  $price${it.sizeLabel} | ${it.license}"
                                    Text(
                                        text = info,
                                        color = OxeColors.textDim,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    )
                    when {
                        // This branch is checked first, so an installed item shows the label
                        // whether or not it is paid or unlocked.
                        installed(it) -> Text(text = "INSTALADO", color = OxeColors.ok, fontWeight = FontWeight.Bold)
                        // A paid item whose id is not in the unlocked set shows only its
                        // price, with no install button.
                        !unlocked.contains(it.id) && it.paid -> Text(text = it.price, color = OxeColors.accent, fontWeight = FontWeight.Bold)
                        else -> {
                            // While the store status is busy, every row's install button is
                            // disabled, which prevents starting a second install.
                            val enabled: Boolean = !status.busy
                            // Keyed on store and item, so the same click lambda is reused
                            // across recompositions until either one changes.
                            val install: () -> Unit = remember(store, it) {
                                { store.install(it) }
                            }
                            // Install progress then shows through the shared status line above the
                            // list, not in this row.
                            OutlinedButton(
                                onClick = install,
                                modifier = Modifier.height(44.dp),
                                enabled = enabled,
                                content = { Text(text = "Instalar") }
                            )
                        }
                    }
                }
            )
            if (it.paid && !installed(it)) {
                // Both locked and unlocked paid items that are not installed get the action
                // row. FlowRow wraps the actions onto new lines with 8dp horizontal and 4dp
                // vertical spacing.
                FlowRow(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = {
                        ItemActions(
                            item = it,
                            preview = preview,
                            deviceId = deviceId,
                            unlocked = unlocked,
                            catalog = catalog,
                            pixFor = pixFor,
                            context = context,
                            codeFor = codeFor
                        )
                    }
                )
            }
        }
    )
}

/** Capa do catalogo: os bytes sao lidos fora da thread principal; sem capa, um quadro vazio. */
@Composable
private fun CoverImage(url: String) {
    // Keyed on url, so the load restarts when the url changes. Until it finishes, the null value
    // shows the placeholder box. Network errors, read errors and bytes that BitmapFactory cannot
    // decode all end as null and keep the placeholder.
    val cover by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // The cover string is passed through ServerHost.url before it is opened.
                val bytes = URL(ServerHost.url(url)).readBytes()
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // The image and the placeholder share one 56dp rounded box, so a row keeps its size when the
    // cover arrives.
    val box = Modifier.size(56.dp).clip(RoundedCornerShape(6.dp))
    // Crop scales the image to fill the square and trims whatever overflows.
    cover?.let { Image(it, contentDescription = null, modifier = box, contentScale = ContentScale.Crop) }
        ?: Box(box.background(OxeColors.surface))
}

/**
 * Uses the FlowRowScope receiver, so its buttons go straight into the caller's FlowRow and can
 * wrap. An unlocked item gets at most the preview button here, because its install button sits in
 * the row above.
 */
@Composable
private fun FlowRowScope.ItemActions(
    item: TimbreItem,
    preview: PreviewPlayer,
    deviceId: String,
    unlocked: Set<String>,
    catalog: TimbreCatalog,
    pixFor: MutableState<TimbreItem?>,
    context: Context,
    codeFor: MutableState<TimbreItem?>,
) {
    if (item.preview.isNotBlank()) {
        // A row leaving the list stops its own preview.
        DisposableEffect(preview, item) {
            // The player is stopped only if it is playing this item, so disposing one row does not
            // cut off another row's preview.
            onDispose { if (preview.playing == item.id) preview.stop() }
        }
        // The click lambda is remembered per player and item, so recompositions reuse it.
        TextButton(onClick = remember(preview, item) { { toggle(preview, item) } }) {
            PreviewButtonText(preview, item)
        }
    }
    // The buying actions and the code button appear only while the item's id is absent from the
    // unlocked set.
    if (!unlocked.contains(item.id)) {
        if (catalog.pixEnabled) {
            // Setting pixFor makes CatalogDialog, which reads that holder, show PixDialog for this
            // item.
            Button(onClick = remember(item) { { pixFor(item, pixFor) } },
                content = CatalogScreensLabels.pixButtonLabel)
        }
        // buyUrl can return null, and then no link button is shown. With Pix enabled the link is a
        // secondary text button; otherwise it is the main filled button.
        item.buyUrl(deviceId)?.let { url ->
            val open = remember(context, url) { { openUrl(context, url) } }
            if (catalog.pixEnabled) {
                TextButton(onClick = remember(open) { { openLink(open) } },
                    content = CatalogScreensLabels.otherWayLabel)
            } else {
                Button(onClick = remember(open) { { openLink(open) } },
                    content = CatalogScreensLabels.fallbackLabel)
            }
        }
        // Setting codeFor opens PackCodeDialog for this item in CatalogDialog.
        OutlinedButton(onClick = remember(item) { { codeFor(item, codeFor) } },
            content = CatalogScreensLabels.codeLabel)
    }
}

@Composable
private fun RowScope.PreviewButtonText(preview: PreviewPlayer, t: TimbreItem) {
    // Shows the stop label only while the player's playing id matches this item.
    Text(if (preview.playing == t.id) "■ PARAR PREVIA" else "▶ PREVIA")
}

private fun toggle(preview: PreviewPlayer, t: TimbreItem) = preview.toggle(t)

private fun pixFor(t: TimbreItem, pixFor: MutableState<TimbreItem?>) {
    // CatalogDialog reads this holder through its delegated var, so writing it recomposes the
    // dialog and shows the Pix flow.
    pixFor.value = t
}

private fun codeFor(t: TimbreItem, codeFor: MutableState<TimbreItem?>) {
    // Same mechanism as pixFor, but the holder drives the item-specific code dialog.
    codeFor.value = t
}

/** Abre a URL fora do app; uma falha ao abrir volta no Result. */
private fun FlowRowScope.openUrl(context: Context, url: String): Result<Unit> = runCatching {
    // ACTION_VIEW hands the URL to whatever app handles it. A thrown error, such as no app being
    // able to open it, becomes a failed Result.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

private fun openLink(open: () -> Result<Unit>) {
    open()
}

private suspend fun CoroutineScope.restorePurchasesReport(app: OxeApplication, restoreMsg: MutableState<String?>, restoring: MutableState<Boolean>) {
    // Passes true, unlike the quiet call on open. Success shows the returned message unchanged.
    val r = runCatching { app.restorePurchases(true) }
    // The "Nao restaurou" prefix matches the "Nao" check that colors the message as danger.
    restoreMsg.value = r.fold({ it }, { "Nao restaurou: ${it.message}" })
    // Reset on success and on failure alike, so the restore button always becomes usable again.
    restoring.value = false
}

/**
 * First-run wizard with pages for timbres, keyboard hookup and getting started. The empty dismiss
 * handler and dismissOnClickOutside = false mean only its own buttons close it.
 */
@Composable
fun WelcomeDialog(onImport: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val store = remember { store(context) }
    val status by store.status.collectAsStateWithLifecycle()
    val catalog by store.catalog.collectAsStateWithLifecycle()
    // Wizard page: 0 = timbres, 1 = keyboard, 2 = ready.
    var step by remember { mutableIntStateOf(0) }
    // Only the first kit is offered. With no kits, the first page shows just the import and skip
    // buttons.
    val kit = catalog.kits.firstOrNull()
    // A finished download moves the first page on to the keyboard page.
    LaunchedEffect(status) {
        if (status is TimbreStore.Status.Done && step == 0) step = 1
    }
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Width is capped at 560dp, and the column scrolls so the longer pages still fit short
        // screens.
        Column(modifier = Modifier
            .widthIn(max = 560.dp)
            .padding(16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(OxeColors.surface)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (step) {
                0 -> {
                    Text("Bem-vindo ao SyneDex", color = OxeColors.accent,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    Text("Para tocar, o app precisa de timbres (pianos, cordas, " +
                        "orgao...). Comece com o kit inicial gratuito: ele baixa os " +
                        "timbres e cria um banco com pads prontos.")
                    if (kit != null) {
                        Text("${kit.name}: ${kit.description} (${kit.sizeLabel})",
                            color = OxeColors.textDim,
                            style = MaterialTheme.typography.bodySmall)
                        if (store.metered) {
                            Text("Voce esta em dados moveis: se puder, conecte ao " +
                                "Wi-Fi antes.", color = OxeColors.warn)
                        }
                        CatalogStatus(status, onCancel = store::cancel,
                            onDismiss = store::dismiss)
                        Button(onClick = { store.installKit(kit) },
                            enabled = !status.busy,
                            modifier = Modifier.fillMaxWidth().height(52.dp)) {
                            Text("BAIXAR KIT INICIAL (${kit.sizeLabel})")
                        }
                    }
                    // onImport is called before onDone, so the import is requested and then the
                    // wizard closes.
                    OutlinedButton(onClick = { onImport(); onDone() },
                        enabled = !status.busy,
                        modifier = Modifier.fillMaxWidth().height(48.dp)) {
                        Text("IMPORTAR MEUS ARQUIVOS (SF2/SFZ/AMO/VCSL)")
                    }
                    // Disabled while busy, so the wizard cannot be skipped in the middle of a
                    // download.
                    TextButton(onClick = onDone, enabled = !status.busy) {
                        Text("AGORA NAO")
                    }
                }
                1 -> {
                    Text("Ligue o teclado", color = OxeColors.accent,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    Text(
                        "USB: use um cabo ou adaptador OTG; o teclado conecta sozinho.\n" +
                        "Bluetooth MIDI: conecte na aba MIDI.\n" +
                        "Dois teclados: de um nome a cada um na aba MIDI (Teclado 1, 2).")
                    // Page 1 only moves forward; there is no back button to page 0.
                    Button(onClick = { step = 2 }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("PROXIMO")
                    }
                }
                else -> {
                    Text("Pronto para tocar", color = OxeColors.accent,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    Text("Na aba PALCO, toque um pad e toque no teclado.\n" +
                        "Segure um pad para renomear, copiar ou editar.\n" +
                        "Toque no nome de um instrumento no mixer para ajustar volume, EQ, " +
                        "efeitos e split.\nPANIC (vermelho) para qualquer som na hora.")
                    Spacer(Modifier.height(4.dp))
                    // Calls store.dismiss, the same call as the status OK button, before closing,
                    // so a finished status is not left behind.
                    Button(onClick = { store.dismiss(); onDone() },
                        modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("COMECAR A TOCAR")
                    }
                }
            }

        }
    }
}

/** Code entry. With an item the code unlocks that item; without one the
 *  code is tried against every locked item. [onUnlock] returns null on
 *  success or an error message. */
@Composable
fun PackCodeDialog(
    item: TimbreItem?,
    deviceId: String,
    onUnlock: (String) -> String?,
    onDismiss: () -> Unit,
) {
    // Both values are remembered per dialog, so reopening the dialog starts with an empty code and
    // no error.
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    // On confirm, a null from onUnlock closes the dialog, and any other value is kept as the error
    // shown under the field. The button stays disabled while the code is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val why = onUnlock(code)
                if (why == null) onDismiss() else err = why
            }, enabled = code.isNotBlank()) { Text("DESBLOQUEAR") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("CANCELAR") } },
        title = { Text("CODIGO DO PACOTE") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The wording differs with and without an item; both versions tell the buyer to
                // send this device's id to the seller.
                Text(
                    (if (item == null) "Cole o codigo que voce recebeu ao comprar um pacote. "
                     else "${item.name} (${item.price}). ") +
                    "Ao comprar, envie o ID deste aparelho ao vendedor; ele manda o codigo.")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("ID: $deviceId", fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // Copies the raw device id to the clipboard so it can be pasted into a message
                    // to the seller.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(deviceId)) }) {
                        Text("COPIAR")
                    }
                }
                // Each edit clears the last error, so a stale rejection is not shown against new
                // text.
                OutlinedTextField(value = code,
                    onValueChange = { code = it; err = null },
                    minLines = 3, label = { Text("Codigo") },
                    modifier = Modifier.fillMaxWidth())
                err?.let { Text(it, color = OxeColors.danger) }
            }
        })
}
