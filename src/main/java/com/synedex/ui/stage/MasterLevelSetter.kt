package com.synedex.ui.stage

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [StageViewModel.setMaster]. */
internal class MasterLevelSetter(model: StageViewModel) :
    FunctionReferenceImpl(1, model, StageViewModel::class.java, "setMaster", "setMaster(F)V", 0),
    (Float) -> Unit {

    /**
     * The cast always holds, since the receiver is the model given to the constructor.
     */
    override fun invoke(level: Float) {
        (receiver as StageViewModel).setMaster(level)
    }
}
