package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and descriptor "(I)V" must stay matched to the Int parameter.
 */
internal class SetLoadVoicesAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "setLoadVoices", "setLoadVoices(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p0: Int) = (receiver as AudioDiagnosticsViewModel).setLoadVoices(p0)
}
