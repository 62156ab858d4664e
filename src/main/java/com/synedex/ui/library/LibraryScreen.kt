/*
 * Builds the Compose library screen: a lazy list with import buttons, search and filter chips, one
 * row per visible library item, and help text, followed by category, envelope and delete dialogs.
 * All data comes from LibraryViewModel flows collected with lifecycle awareness, and every user
 * action calls back into the model. Rows never open dialogs themselves: their callbacks only set
 * categoryItem, envelopeItem or deleteItem, and the matching dialog block after the list appears
 * while that value is non-null and clears it to close. The envelope dialog maps time sliders onto
 * a logarithmic scale, so short times get finer control than long ones.
 */
package com.synedex.ui.library

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.synedex.instrument.InstrumentCategories
import com.synedex.instrument.LibraryItem
import com.synedex.instrument.SourceKind
import com.synedex.sampler.SamplerEnvelope
import com.synedex.ui.catalog.CatalogDialog
import com.synedex.ui.components.Chip
import com.synedex.ui.stage.LabeledSlider
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/** Tela A Biblioteca: import, lista, favoritar, categorizar, envelope e excluir. */
@Composable
fun LibraryScreen(model: LibraryViewModel = viewModel()) {
    // The code treats visible as the list to render and items as the whole library: items only
    // decides which empty-state message to show and when usage is refreshed.
    val visible by model.visible.collectAsStateWithLifecycle()
    val items by model.items.collectAsStateWithLifecycle()
    val chips by model.chips.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val filter by model.filter.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val importing by model.importing.collectAsStateWithLifecycle()
    val samplerProgress by model.samplerProgress.collectAsStateWithLifecycle()
    val verifying by model.verifying.collectAsStateWithLifecycle()

    // Each of these holds the item a dialog is working on, and null means the dialog is closed.
    // Plain remember keeps them through recomposition but not through an activity recreation.
    var categoryItem by remember { mutableStateOf<LibraryItem?>(null) }
    var envelopeItem by remember { mutableStateOf<LibraryItem?>(null) }
    var deleteItem by remember { mutableStateOf<LibraryItem?>(null) }
    var helpExpanded by remember { mutableStateOf(false) }
    var catalogOpen by remember { mutableStateOf(false) }
    // The catalog dialog is composed while catalogOpen is true and closes itself only through
    // onDismiss.
    if (catalogOpen) {
        CatalogDialog(onDismiss = { catalogOpen = false })
    }

    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? -> if (uri != null) model.importFile(uri) }

    // Passing null to launch starts the folder picker with no initial location.
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? -> if (uri != null) model.importFolder(uri) }

    // The effect is keyed on the item count, so refreshUsage runs on first composition and again
    // after an import or delete changes the size. An edit that keeps the same count does not
    // trigger it.
    LaunchedEffect(items.size) { model.refreshUsage() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both import buttons and the catalog button stay disabled while importing, so a
                // second import cannot start before the first one ends.
                Button(
                    onClick = { fileLauncher.launch(arrayOf("*/*")) },
                    enabled = !importing,
                    modifier = Modifier.weight(1f).height(52.dp),
                ) { Text("Importar arquivo") }
                Button(
                    onClick = { folderLauncher.launch(null) },
                    enabled = !importing,
                    modifier = Modifier.weight(1f).height(52.dp),
                ) { Text("Importar pasta") }
            }
            OutlinedButton(
                onClick = { catalogOpen = true },
                enabled = !importing,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(52.dp),
            ) { Text("Catalogo") }
            // The status line appears when either flag is set, and any sampler progress text takes
            // priority over the generic importing label.
            if (importing || samplerProgress != null) {
                Text(
                    text = samplerProgress ?: "Importando...",
                    color = OxeColors.info,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // A model message shows as a banner until OK calls dismissMessage, which the model is
            // expected to use to clear the flow back to null.
            message?.let {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        .clip(RoundedCornerShape(8.dp)).background(OxeColors.surface)
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(it, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = model::dismissMessage) { Text("OK") }
                }
            }
        }

        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing writes straight into model.query, so the model's flow is the only source
                // of the field's text and of the search.
                OutlinedTextField(
                    value = query,
                    onValueChange = { model.query.value = it },
                    label = { Text("Buscar") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The button is disabled and shows "..." while a verification is running, so
                // verifyAll cannot be started twice at once.
                OutlinedButton(
                    onClick = model::verifyAll,
                    enabled = !verifying,
                    modifier = Modifier.height(52.dp),
                ) { Text(if (verifying) "..." else "VERIFICAR") }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip is selected when it equals the current filter, and tapping it replaces
                // the filter in the model.
                chips.forEach { chip ->
                    Chip(selected = chip == filter, label = chip, onClick = { model.filter.value = chip })
                }
            }
        }

        if (visible.isEmpty()) {
            item {
                Text(
                    text = if (items.isEmpty()) {
                        "Nenhum instrumento ainda. Importe um SoundFont ou uma pasta de WAV/SFZ."
                    } else {
                        "Nada encontrado com esse filtro."
                    },
                    color = OxeColors.textDim,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
        }

        // Keying rows by item.key lets each row keep its own state, such as an open menu, when the
        // list is filtered or reordered. Keys must be unique, because LazyColumn rejects duplicate
        // keys. The callbacks are remembered per item, so a row only gets new lambdas when its
        // item changes.
        items(visible, key = { it.key }) { item ->
            LibraryRow(
                item = item,
                onFavorite = remember(model, item) { { model.toggleFavorite(item) } },
                onCategory = remember(item) { { categoryItem = item } },
                onEnvelope = remember(item) { { envelopeItem = item } },
                onDelete = remember(item) { { deleteItem = item } },
            )
        }

        item {
            TextButton(onClick = { helpExpanded = !helpExpanded }) {
                Text(if (helpExpanded) "OCULTAR AJUDA" else "FORMATOS ACEITOS")
            }
            if (helpExpanded) {
                Text(
                    "ARQUIVO: SoundFont 2 (.sf2; SF3 ainda nao) ou .zip com um instrumento em pasta " +
                        "ou SF2 (os timbres do site site-timbres.example/timbres). Pasta: arquivos " +
                        ".sfz com amostras WAV ou FLAC, ou so WAV/FLAC com a nota no nome (Piano_C4.wav, " +
                        "A#3, Db5, 060; camadas v1/vel100/pp..ff; round robin rr1; soltura rel). FLAC " +
                        "vira WAV na importacao. Tudo e copiado para o app. Kontakt (.nki/.nkx/.ncw) e " +
                        "vozes de teclados Yamaha sao formatos fechados/criptografados e nao podem ser importados.",
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The FluidSynth version shown here is read from the model on every recomposition of
            // this item.
            Text(
                text = "FluidSynth ${model.fluidSynthVersion} (LGPL-2.1, biblioteca separada)",
                color = OxeColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The current category is drawn bold in the accent color. Tapping any entry saves it through
    // setCategory and closes the dialog in the same click.
    categoryItem?.let { target ->
        AlertDialog(
            onDismissRequest = { categoryItem = null },
            confirmButton = { TextButton(onClick = { categoryItem = null }) { Text("OK") } },
            title = { Text("Categoria - ${target.name}") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    InstrumentCategories.all.forEach { category ->
                        Text(
                            text = category,
                            color = if (category == target.category) OxeColors.accent else OxeColors.text,
                            fontWeight = if (category == target.category) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.setCategory(target, category); categoryItem = null }
                                .padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }

    // Sampler info is looked up again by item key on every recomposition. When the model returns
    // null, the target is cleared during composition, so nothing is drawn and the next
    // recomposition leaves the dialog closed.
    envelopeItem?.let { target ->
        val info = model.samplerInfo(target.key)
        if (info != null) {
            EnvelopeDialog(
                name = info.name,
                envelope = info.mapping.envelope,
                factoryEnvelope = info.mapping.factoryEnvelope,
                onChange = { model.setEnvelope(info.name, it) },
                onDismiss = { envelopeItem = null },
            )
        } else {
            envelopeItem = null
        }
    }

    // The confirm button deletes and closes in one step. The body warns about the freed size and,
    // only when padsUsing is above zero, about the pads that will lose this sound.
    deleteItem?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteItem = null },
            confirmButton = {
                TextButton(onClick = { model.delete(target); deleteItem = null }) { Text("Remover") }
            },
            dismissButton = { TextButton(onClick = { deleteItem = null }) { Text("Cancelar") } },
            title = { Text("Remover ${target.name}?") },
            text = {
                Text(
                    "${formatSize(target.sizeBytes)} serao apagados do app." +
                        if (target.padsUsing > 0) {
                            " ${target.padsUsing} pad(s) usam este som e ficarao sem ele."
                        } else {
                            ""
                        },
                )
            },
        )
    }
}

/**
 * Draws one library entry: a favorite star, the name, a kind badge, the category, details, a stats
 * line and a menu. The problems list has three states. Null shows neither a verdict nor errors,
 * empty adds "integro" to the stats, and non-empty turns the border red and lists problems.
 */
@Composable
private fun LibraryRow(
    item: LibraryItem,
    onFavorite: () -> Unit,
    onCategory: () -> Unit,
    onEnvelope: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu state is local to each row and survives scrolling only because the rows are keyed by
    // item key.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(OxeColors.surface)
            .border(
                1.dp,
                if (item.problems?.isNotEmpty() == true) OxeColors.danger else OxeColors.outline,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The filled or hollow star both shows the favorite flag and toggles it, the same action
        // as the menu entry.
        Text(
            text = if (item.favorite) "\u2605" else "\u2606",
            fontSize = 26.sp,
            color = if (item.favorite) OxeColors.accent else OxeColors.textDim,
            modifier = Modifier.clickable { onFavorite() }.padding(horizontal = 8.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Badge(item.kind.label, kindColor(item.kind))
                Spacer(Modifier.width(6.dp))
                // The category text is also a tap target that opens the category dialog.
                Text(
                    item.category,
                    color = OxeColors.info,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable { onCategory() },
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    item.details,
                    color = OxeColors.textDim,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Example: 2,500,000 bytes, 3 pads and a loaded item give "2.4 MB  -  3 pad(s)  -
            // carregado". The whole line turns the ok color when loaded.
            val stats = buildString {
                append(formatSize(item.sizeBytes))
                if (item.padsUsing > 0) append("  -  ${item.padsUsing} pad(s)")
                if (item.loaded) append("  -  carregado")
                // An empty list, as opposed to null, is the only case that marks the item as
                // intact.
                if (item.problems != null && item.problems.isEmpty()) append("  -  integro")
            }
            Text(
                stats,
                color = if (item.loaded) OxeColors.ok else OxeColors.textDim,
                style = monoValue.copy(fontSize = 12.sp),
            )
            // Only the first two problems are joined, and the text is capped at two lines to keep
            // rows short.
            if (item.problems?.isNotEmpty() == true) {
                Text(
                    item.problems.take(2).joinToString("; "),
                    color = OxeColors.danger,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
            }
        }
        Box {
            TextButton(onClick = { menuOpen = true }) { Text("\u22EE") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("Categoria") }, onClick = { menuOpen = false; onCategory() })
                // SoundFont items get no envelope entry, so envelope editing is only offered for
                // the Wav and Sfz kinds.
                if (item.kind != SourceKind.SoundFont) {
                    DropdownMenuItem(text = { Text("Editar envelope") }, onClick = { menuOpen = false; onEnvelope() })
                }
                DropdownMenuItem(
                    text = { Text(if (item.favorite) "Tirar dos favoritos" else "Favoritar") },
                    onClick = { menuOpen = false; onFavorite() },
                )
                DropdownMenuItem(text = { Text("Excluir") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/**
 * Draws a small bordered label whose text and border share one color.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        style = monoValue.copy(fontSize = 11.sp),
        modifier = Modifier.border(1.dp, color, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * The when has no else branch, so adding a SourceKind requires adding its color here.
 */
private fun kindColor(kind: SourceKind): Color = when (kind) {
    SourceKind.SoundFont -> OxeColors.accent
    SourceKind.Wav -> OxeColors.ok
    SourceKind.Sfz -> OxeColors.info
}

/**
 * Edits a sampler envelope live. Every slider move updates the local copy and immediately passes
 * the new value to onChange, so OK only closes the dialog. Restore sends the factory envelope and
 * is enabled only while the local copy differs from it.
 */
@Composable
private fun EnvelopeDialog(
    name: String,
    envelope: SamplerEnvelope,
    factoryEnvelope: SamplerEnvelope,
    onChange: (SamplerEnvelope) -> Unit,
    onDismiss: () -> Unit,
) {
    // The local copy is keyed on name, so opening the dialog for another sampler starts again from
    // that sampler's envelope. A new envelope for the same name does not reset it.
    var local by remember(name) { mutableStateOf(envelope) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = {
            TextButton(
                onClick = { local = factoryEnvelope; onChange(factoryEnvelope) },
                enabled = local != factoryEnvelope,
            ) { Text("Restaurar") }
        },
        title = { Text("Envelope - $name") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Attack runs from 0.5 ms to 2000 ms on a log scale. The value is converted back
                // to milliseconds before it is stored, so the envelope always holds real times.
                LabeledSlider(
                    "Ataque",
                    msToPos(local.attackMs, 0.5f, 2000f),
                    msLabel(local.attackMs),
                ) { local = local.copy(attackMs = posToMs(it, 0.5f, 2000f)); onChange(local) }
                // Decay spans 5 ms to 60 s, the widest range here, which is why it also uses the
                // log mapping.
                LabeledSlider(
                    "Decaimento",
                    msToPos(local.decayMs, 5f, 60000f),
                    msLabel(local.decayMs),
                ) { local = local.copy(decayMs = posToMs(it, 5f, 60000f)); onChange(local) }
                // Sustain is used as the slider position directly and shown as a whole percent, so
                // 0.75 reads "75%".
                LabeledSlider("Sustentacao", local.sustain, "${(local.sustain * 100).toInt()}%") {
                    local = local.copy(sustain = it); onChange(local)
                }
                LabeledSlider(
                    "Soltura (release)",
                    msToPos(local.releaseMs, 5f, 10000f),
                    msLabel(local.releaseMs),
                ) { local = local.copy(releaseMs = posToMs(it, 5f, 10000f)); onChange(local) }
                // Touch sensitivity is stored as the raw slider position and shown truncated to a
                // percent.
                LabeledSlider(
                    "Sensibilidade ao toque",
                    local.velocitySens,
                    "${(local.velocitySens * 100).toInt()}%",
                ) { local = local.copy(velocitySens = it); onChange(local) }
                // Gain is halved into a position and doubled back on change. A gain of 1.0 sits at
                // position 0.5 and reads "100%", while position 1 stores 2.0 and reads "200%".
                LabeledSlider(
                    "Volume das amostras de soltura",
                    local.releaseGain / 2f,
                    "${(local.releaseGain * 100).toInt()}%",
                ) { local = local.copy(releaseGain = it * 2f); onChange(local) }
                // The start offset is position times 60, rounded to whole milliseconds. Position
                // 0.25 stores 15 ms, and 1 stores 60 ms.
                LabeledSlider(
                    "Inicio da amostra (ataque mais rapido)",
                    local.startMs / 60f,
                    "${local.startMs.toInt()} ms",
                ) { local = local.copy(startMs = (it * 60f).roundToInt().toFloat()); onChange(local) }
            }
        },
    )
}

/**
 * Maps milliseconds to a log position, clamping first so values outside the range land at 0 or 1.
 * With 5 to 10000, 100 ms gives ln(20)/ln(2000), about 0.394.
 */
private fun msToPos(ms: Float, min: Float, max: Float): Float =
    ln(ms.coerceIn(min, max) / min) / ln(max / min)

/**
 * This is the inverse of msToPos, with no clamping of pos. With 5 to 10000, position 0.5 gives 5
 * times the square root of 2000, about 223.6 ms.
 */
private fun posToMs(pos: Float, min: Float, max: Float): Float =
    min * exp(pos * ln(max / min))

/**
 * Locale.US keeps a dot as the decimal mark. 1500 gives "1.50 s", and 223.6 gives "224 ms".
 */
private fun msLabel(ms: Float): String = if (ms >= 1000f) "%.2f s".format(Locale.US, ms / 1000f) else "%.0f ms".format(Locale.US, ms)

/**
 * Sizes use binary units. 2,500,000 bytes gives "2.4 MB", 1536 rounds to "2 KB", and anything
 * under 1024 prints as plain bytes, such as "500 B".
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "%.0f KB".format(Locale.US, bytes / 1024.0)
    else -> "$bytes B"
}
