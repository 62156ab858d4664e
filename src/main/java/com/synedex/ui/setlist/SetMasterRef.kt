package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the master value unchanged to setMaster on the bound view model.
 */
private class SetMasterRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(1, viewModel, SetlistViewModel::class.java, "setMaster", "setMaster(F)V", 0),
    Function1<Float, Unit> {
    override fun invoke(master: Float) {
        (this.receiver as SetlistViewModel).setMaster(master)
    }
}
