package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver is cast at each call, so a wrong object fails only here.
 */
internal class SetAutoBufferAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "setAutoBuffer", "setAutoBuffer(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) = (receiver as AudioDiagnosticsViewModel).setAutoBuffer(p0)
}
