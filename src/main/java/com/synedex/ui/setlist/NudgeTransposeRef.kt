package com.synedex.ui.setlist

import kotlin.jvm.internal.FunctionReferenceImpl

private class NudgeTransposeRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(1, viewModel, SetlistViewModel::class.java, "nudgeTranspose", "nudgeTranspose(I)V", 0),
    Function1<Int, Unit> {
    /**
     * No range check here: semitones goes straight to nudgeTranspose.
     */
    override fun invoke(semitones: Int) {
        (this.receiver as SetlistViewModel).nudgeTranspose(semitones)
    }
}
