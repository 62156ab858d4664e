package com.synedex.ui.stage

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [StageViewModel.lastNote]. */
internal class PartEditorDialogLastNote(model: StageViewModel) :
    FunctionReferenceImpl(0, model, StageViewModel::class.java, "lastNote", "lastNote()I", 0),
    () -> Int {

    /**
     * The cast always holds, since the receiver is the model passed in.
     */
    override fun invoke(): Int = (receiver as StageViewModel).lastNote()
}
