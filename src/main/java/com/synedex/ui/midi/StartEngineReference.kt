package com.synedex.ui.midi

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "startEngine()V" must match MidiViewModel.startEngine, and the receiver must be a
 * MidiViewModel.
 */
private class StartEngineReference(p0: Any?) : FunctionReferenceImpl(0, p0, MidiViewModel::class.java, "startEngine", "startEngine()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MidiViewModel).startEngine()
    }
}
