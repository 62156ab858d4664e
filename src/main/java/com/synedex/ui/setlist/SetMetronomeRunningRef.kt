package com.synedex.ui.setlist

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapted reference: setMetronomeRunning returns a Boolean, which invoke drops to fit
 * Function1<Boolean, Unit>.
 */
private class SetMetronomeRunningRef(viewModel: SetlistViewModel) :
    AdaptedFunctionReference(1, viewModel, SetlistViewModel::class.java, "setMetronomeRunning", "setMetronomeRunning(Z)Z", 8),
    Function1<Boolean, Unit> {
    override fun invoke(running: Boolean) {
        (this.receiver as SetlistViewModel).setMetronomeRunning(running)
    }
}
