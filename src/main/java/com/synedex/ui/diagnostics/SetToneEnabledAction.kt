package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "(Z)V" must stay in step with the Boolean parameter.
 */
internal class SetToneEnabledAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "setToneEnabled", "setToneEnabled(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) = (receiver as AudioDiagnosticsViewModel).setToneEnabled(p0)
}
