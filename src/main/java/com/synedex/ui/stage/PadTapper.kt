package com.synedex.ui.stage

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [StageViewModel.tapPad]. */
internal class PadTapper(model: StageViewModel) :
    FunctionReferenceImpl(1, model, StageViewModel::class.java, "tapPad", "tapPad(I)V", 0),
    (Int) -> Unit {

    /**
     * The cast always holds, since the receiver is the model given to the constructor.
     */
    override fun invoke(pad: Int) {
        (receiver as StageViewModel).tapPad(pad)
    }
}
