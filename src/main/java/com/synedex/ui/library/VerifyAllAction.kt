package com.synedex.ui.library

/**
 * Function object that only forwards to verifyAll on the captured view model.
 */
private class VerifyAllAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.verifyAll()
}
