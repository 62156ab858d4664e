package com.synedex.ui.diagnostics

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A receiver other than AudioDiagnosticsViewModel throws ClassCastException on invoke.
 */
internal class SelectDeviceAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "selectDevice", "selectDevice(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p0: Int) = (receiver as AudioDiagnosticsViewModel).selectDevice(p0)
}
