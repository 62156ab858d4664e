package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to playTrack, callable as a no-argument lambda.
 */
private class PlayTrackRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(0, viewModel, SetlistViewModel::class.java, "playTrack", "playTrack()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as SetlistViewModel).playTrack()
    }
}
