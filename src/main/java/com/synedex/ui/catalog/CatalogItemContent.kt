/*
 * Draws one row of a lazy catalog list for the TimbreItem at a given index, using item fields for
 * the text and shared State handles to pick the trailing control. Because composition reads
 * unlocked, status and the installed callback, a change to any of them recomposes the row. The
 * install button calls store.install directly. Paid items not yet installed also get an
 * ItemActions row, and the class only passes its preview, device, catalog, Pix, code and context
 * values through to it.
 */
package com.synedex.ui.catalog

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synedex.catalog.TimbreItem
import com.synedex.ui.theme.OxeColors

// One entry of the catalog list: cover, name and details, install state, and purchase actions for paid items.
private class CatalogItemContent(
    private val items: List<TimbreItem>,
    private val installed: (TimbreItem) -> Boolean,
    private val store: com.synedex.catalog.TimbreStore,
    private val unlocked: androidx.compose.runtime.State<Set<String>>,
    private val status: androidx.compose.runtime.State<com.synedex.catalog.TimbreStatus>,
    private val preview: PreviewPlayer,
    private val deviceId: String,
    private val catalog: androidx.compose.runtime.State<String?>,
    private val pixFor: androidx.compose.runtime.MutableState<CatalogPix?>,
    private val context: Context,
    private val codeFor: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * Runs inside a lazy list item block. The index must be a valid position in items, or the
     * lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it: TimbreItem = items[index]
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
                        } // end of if
                        Column(
                            modifier = Modifier.weight(1f, true),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = {
                                Text(
                                    text = it.name,
                                    fontWeight = FontWeight.SemiBold
                                ) // end of Text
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
                                    } // end of if
                                    run {
                                        // A free item with description "Desc", size "1 MB" and
                                        // license "CC0" gives "Desc  1 MB | CC0", with two spaces
                                        // after the description.
                                        val info: String = "${it.description}  $price${it.sizeLabel} | ${it.license}"
                                        Text(
                                            text = info,
                                            color = OxeColors.TextDim,
                                            style = MaterialTheme.typography.bodySmall
                                        ) // end of Text
                                    } // end of run
                                } // end of run
                            }
                        ) // end of Column
                        when {
                            // This branch is checked first, so an installed item shows the label
                            // whether or not it is paid or unlocked.
                            installed(it) -> Text(text = "INSTALADO", color = OxeColors.Ok, fontWeight = FontWeight.Bold) // end of Text
                            // A paid item whose id is not in the unlocked set shows only its
                            // price, with no install button.
                            !unlocked.value.contains(it.id) && it.paid -> Text(text = it.price, color = OxeColors.Accent, fontWeight = FontWeight.Bold) // end of Text
                            else -> {
                                // While the store status is busy, every row's install button is
                                // disabled, which prevents starting a second install.
                                val enabled: Boolean = !status.value.busy
                                // Keyed on store and item, so the same click lambda is reused
                                // across recompositions until either one changes.
                                val install: () -> Unit = remember(store, it) {
                                    { store.install(it) }
                                }
                                OutlinedButton(
                                    onClick = install,
                                    modifier = Modifier.height(44.dp),
                                    enabled = enabled,
                                    content = { Text(text = "Instalar") }
                                ) // end of OutlinedButton
                            } // end of else
                        }
                    }
                ) // end of Row
                if ((it.paid && !installed(it))) {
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
                            ) // end of ItemActions
                        }
                    ) // end of FlowRow
                } // end of if
            }
        ) // end of Column
    }
}
