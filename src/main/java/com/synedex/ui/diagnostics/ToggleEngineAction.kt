package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and descriptor "toggleEngine()V" must match the call below.
 */
internal class ToggleEngineAction(o: Any?) : FunctionReferenceImpl(0, o, AudioDiagnosticsViewModel::class.java, "toggleEngine", "toggleEngine()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as AudioDiagnosticsViewModel).toggleEngine()
}
