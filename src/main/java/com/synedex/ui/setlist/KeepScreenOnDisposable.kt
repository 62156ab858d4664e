package com.synedex.ui.setlist

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val view: View) :
    DisposableEffectResult {
    /**
     * Runs when the effect is disposed, letting the screen turn off again.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
