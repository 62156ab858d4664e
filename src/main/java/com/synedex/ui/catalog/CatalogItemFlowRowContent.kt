package com.synedex.ui.catalog

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.synedex.catalog.TimbreCatalog
import com.synedex.catalog.TimbreItem

private class CatalogItemFlowRowContent(
    private val item: TimbreItem,
    private val preview: PreviewPlayer,
    private val deviceId: String,
    private val unlocked: State<Set<String>>,
    private val catalog: State<TimbreCatalog>,
    private val pixFor: MutableState<TimbreItem?>,
    private val context: Context,
    private val codeFor: MutableState<TimbreItem?>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        with(scope) {
            // A blank preview string means there is nothing to play, so no preview button.
            if (item.preview.isNotBlank()) {
                TextButton(onClick = remember(preview, item) { PlayPreviewAction(preview, item) }) {
                    PreviewLabel(preview, item)
                }
            }
            // Purchase and code buttons appear only while the item's id is absent from the
            // unlocked set; unlocked items show just the preview.
            if (!unlocked.value.contains(item.id)) {
                if (catalog.value.pixEnabled) {
                    Button(onClick = remember(item) { ReservePixAction(item, pixFor) }) {
                        PixButtonLabel()
                    }
                }
                // A null buy URL hides the link button entirely.
                item.buyUrl(deviceId)?.let { url ->
                    val open = remember(scope, context, url) { OpenUrlAction(context, url) }
                    // With Pix enabled the buy URL becomes a secondary text button beside the Pix
                    // button; otherwise it is the primary button.
                    if (catalog.value.pixEnabled) {
                        TextButton(onClick = remember(open) { ConfirmOpenAction(open) }) {
                            ConfirmLabel()
                        }
                    } else {
                        Button(onClick = remember(open) { OpenFallbackAction(open) }) {
                            FallbackLabel()
                        }
                    }
                }
                OutlinedButton(onClick = remember(item) { CodeAction(item, codeFor) }) {
                    CodeLabel()
                }
            }
        }
    }
}
