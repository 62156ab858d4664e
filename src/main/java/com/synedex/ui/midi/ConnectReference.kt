package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "connect(I)V" describe connect(Int). Any receiver that is not a MidiViewModel fails
 * the cast.
 */
private class ConnectReference(p0: Any?) : FunctionReferenceImpl(1, p0, MidiViewModel::class.java, "connect", "connect(I)V", 0), (Int) -> Unit {
    override fun invoke(index: Int) {
        (receiver as MidiViewModel).connect(index)
    }
}
