/*
 * Gives the cue UI the application's shared CueController flows and the stage snapshot. Each pad
 * action is forwarded to the controller, and its result is returned.
 */
package com.synedex.ui.cues

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel

import com.synedex.OxeApplication
import com.synedex.cues.CueController
import com.synedex.cues.CuePad
import com.synedex.stage.StageSnapshot

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

class CueViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the running Application is an OxeApplication.
     */
    private val app = application as OxeApplication
    private val cues: CueController = app.cues

    val pads: StateFlow<List<CuePad>> = cues.pads
    val busy: StateFlow<Boolean> = cues.busy
    val message: StateFlow<String?> = cues.message
    /**
     * The snapshot comes from the stage, not the cue controller; CueBar reads its cueActive bits.
     */
    val snapshot: StateFlow<StageSnapshot> = app.stage.snapshot

    fun trigger(pad: Int): Boolean = cues.trigger(pad)
    fun stopAll(): Boolean = cues.stopAll()
    fun setPad(pad: Int, value: CuePad): Job = cues.setPad(pad, value)
    fun clearPad(pad: Int): Job = cues.clearPad(pad)
    fun importFile(pad: Int, uri: Uri): Job = cues.importFile(pad, uri)
    fun dismissMessage() = cues.dismissMessage()
}
