package com.synedex.ui.library

/**
 * Function object that only forwards to dismissMessage on the captured view model.
 */
private class DismissMessageAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissMessage()
}
