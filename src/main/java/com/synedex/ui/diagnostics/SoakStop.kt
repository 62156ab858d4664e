package com.synedex.ui.diagnostics

private class SoakStop(private val viewModel: ShowDiagnosticsViewModel) : () -> Unit {
    /**
     * Every invocation calls stopSoak; repeated calls are not filtered here.
     */
    override fun invoke() {
        viewModel.stopSoak()
    }
}
