package com.synedex.ui.setlist

import com.synedex.stage.MetronomeSettings
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the MetronomeSettings argument straight to setMetronome on the bound view model.
 */
private class SetMetronomeRef(viewModel: SetlistViewModel) :
    FunctionReferenceImpl(1, viewModel, SetlistViewModel::class.java, "setMetronome", "setMetronome(Lcom/synedex/stage/MetronomeSettings;)V", 0),
    Function1<MetronomeSettings, Unit> {
    override fun invoke(settings: MetronomeSettings) {
        (this.receiver as SetlistViewModel).setMetronome(settings)
    }
}
