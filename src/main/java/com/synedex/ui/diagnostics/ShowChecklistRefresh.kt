package com.synedex.ui.diagnostics

private class ShowChecklistRefresh(private val viewModel: ShowDiagnosticsViewModel) : () -> Unit {
    /**
     * Every invocation calls refresh; repeated calls are not merged or skipped.
     */
    override fun invoke() {
        viewModel.refresh()
    }
}
