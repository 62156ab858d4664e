package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor "setBufferBursts(I)V" must match the method's name and Int parameter.
 */
internal class SetBufferBurstsAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "setBufferBursts", "setBufferBursts(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p0: Int) = (receiver as AudioDiagnosticsViewModel).setBufferBursts(p0)
}
