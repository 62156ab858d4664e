package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches setSlot(Int, Int), with deckIndex first and then slot, on a MidiViewModel
 * receiver.
 */
private class SetSlotReference(p0: Any?) : FunctionReferenceImpl(2, p0, MidiViewModel::class.java, "setSlot", "setSlot(II)V", 0), (Int, Int) -> Unit {
    override fun invoke(deckIndex: Int, slot: Int) {
        (receiver as MidiViewModel).setSlot(deckIndex, slot)
    }
}
