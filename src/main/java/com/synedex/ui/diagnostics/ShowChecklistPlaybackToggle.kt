package com.synedex.ui.diagnostics

private class ShowChecklistPlaybackToggle(private val viewModel: ShowDiagnosticsViewModel) : (Boolean) -> Unit {
    /**
     * Forwards the new value unchanged to setBackgroundPlayback.
     */
    override fun invoke(p1: Boolean) {
        viewModel.setBackgroundPlayback(p1)
    }
}
