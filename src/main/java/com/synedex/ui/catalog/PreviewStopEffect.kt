package com.synedex.ui.catalog

import androidx.compose.runtime.DisposableEffectResult

private class PreviewStopEffect(
    private val preview: PreviewPlayer,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, halting playback.
     */
    override fun dispose() {
        preview.stop()
    }
}
