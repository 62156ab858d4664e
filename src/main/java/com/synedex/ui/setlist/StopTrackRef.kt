package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to stopTrack, callable as a no-argument lambda.
 */
private class StopTrackRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(0, viewModel, SetlistViewModel::class.java, "stopTrack", "stopTrack()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as SetlistViewModel).stopTrack()
    }
}
