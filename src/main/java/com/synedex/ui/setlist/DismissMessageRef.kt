package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to dismissMessage, callable as a no-argument lambda.
 */
private class DismissMessageRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(0, viewModel, SetlistViewModel::class.java, "dismissMessage", "dismissMessage()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as SetlistViewModel).dismissMessage()
    }
}
