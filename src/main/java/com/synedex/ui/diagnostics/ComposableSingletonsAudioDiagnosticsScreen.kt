/*
 * Keeps the audio diagnostics screen's fixed composable bodies as values created once in this
 * object, so every use passes the same lambda instance. Two fill lazy-list items with DemoCard and
 * MonitorCard.
 */
package com.synedex.ui.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAudioDiagnosticsScreen {
    internal val lambda_1457445979: @Composable LazyItemScope.() -> Unit =
            {
                DemoCard()
            }
    internal val lambda_1340196701: @Composable LazyItemScope.() -> Unit =
            {
                MonitorCard()
            }
    /**
     * This pair reads minus and plus one burst. Their RowScope receiver fits content laid out in a
     * row, such as a button's label.
     */
    internal val lambda_770501097: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "- 1 burst"
                )
            }
    internal val lambda_1731965632: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "+ 1 burst"
                )
            }
}
