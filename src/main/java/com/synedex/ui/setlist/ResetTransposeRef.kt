package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to resetTranspose on the view model passed in.
 */
private class ResetTransposeRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(0, viewModel, SetlistViewModel::class.java, "resetTranspose", "resetTranspose()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as SetlistViewModel).resetTranspose()
    }
}
