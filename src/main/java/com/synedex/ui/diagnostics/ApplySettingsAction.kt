package com.synedex.ui.diagnostics

import com.synedex.audio.EngineSettings
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor spells EngineSettings's full JVM path, so moving that class breaks the match.
 */
internal class ApplySettingsAction(o: Any?) : FunctionReferenceImpl(1, o, AudioDiagnosticsViewModel::class.java, "applySettings", "applySettings(Lcom/synedex/audio/EngineSettings;)V", 0), Function1<EngineSettings, Unit> {
    override fun invoke(p0: EngineSettings) = (receiver as AudioDiagnosticsViewModel).applySettings(p0)
}
