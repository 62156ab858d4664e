package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "setPolyphony(I)V" must match the MidiViewModel method. The receiver cast throws
 * otherwise.
 */
private class SetPolyphonyReference(p0: Any?) : FunctionReferenceImpl(1, p0, MidiViewModel::class.java, "setPolyphony", "setPolyphony(I)V", 0),
    (Int) -> Unit {
    override fun invoke(v: Int) {
        (receiver as MidiViewModel).setPolyphony(v)
    }
}
