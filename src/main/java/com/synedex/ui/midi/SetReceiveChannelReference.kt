package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "setReceiveChannel(I)V" must match the MidiViewModel method, and the receiver must
 * be that type.
 */
private class SetReceiveChannelReference(p0: Any?) : FunctionReferenceImpl(1, p0, MidiViewModel::class.java, "setReceiveChannel", "setReceiveChannel(I)V", 0),
    (Int) -> Unit {
    override fun invoke(v: Int) {
        (receiver as MidiViewModel).setReceiveChannel(v)
    }
}
