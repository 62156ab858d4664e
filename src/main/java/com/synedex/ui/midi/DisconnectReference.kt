package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "disconnect(I)V" must match disconnect(Int). The receiver cast throws for other
 * types.
 */
private class DisconnectReference(p0: Any?) : FunctionReferenceImpl(1, p0, MidiViewModel::class.java, "disconnect", "disconnect(I)V", 0), (Int) -> Unit {
    override fun invoke(index: Int) {
        (receiver as MidiViewModel).disconnect(index)
    }
}
