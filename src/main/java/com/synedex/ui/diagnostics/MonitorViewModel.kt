/*
 * Hands the card the app-wide monitor settings, stage snapshot and output-device flows, and passes
 * writes and current-device lookups to the application's monitor. The cast to OxeApplication
 * throws if the application is another class.
 */
package com.synedex.ui.diagnostics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.synedex.OxeApplication
import com.synedex.audio.OutputDevice
import com.synedex.monitor.MonitorSettings

class MonitorViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as OxeApplication

    val settings = app.monitor.settings
    val snapshot = app.stage.snapshot
    val devices = app.outputDevices.devices

    fun set(value: MonitorSettings) {
        app.monitor.set(value)
    }

    fun currentDevice(): OutputDevice? = app.monitor.currentDevice()
}
