/*
 * Exposes the application's shared recording controller to the UI: its flows are handed out as the
 * same objects, and each action forwards straight to it, so this view model keeps no state of its
 * own.
 */
package com.synedex.ui.recording

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.synedex.OxeApplication
import com.synedex.audio.RecordingFormat
import com.synedex.recording.RecordingController
import com.synedex.recording.RecordingFile
import com.synedex.recording.RecordingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/** Estado do painel de gravações: ouvindo, conversão e o formato escolhido,
 *  repassados ao RecordingController da aplicação. */
public class RecordViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * The cast throws ClassCastException unless the app runs as OxeApplication; the controller
   * belongs to the application, so its state outlives this view model.
   */
  private val rec: RecordingController = (application as OxeApplication).recordings

  /**
   * Each property reads the controller once at construction and holds its own StateFlow object, so
   * collectors see the controller's updates directly.
   */
  public val state: StateFlow<RecordingState> = rec.state
  public val files: StateFlow<List<RecordingFile>> = rec.files
  public val message: StateFlow<String?> = rec.message
  public val listening: StateFlow<String?> = rec.listening
  public val format: StateFlow<RecordingFormat> = rec.format
  public val converting: StateFlow<Float?> = rec.converting

  public fun setFormat(f: RecordingFormat) { rec.setFormat(f) }
  /**
   * The controller's Jobs are returned so callers can await or cancel them.
   */
  public fun toggle(): Job = rec.toggle()
  public fun delete(f: RecordingFile): Job = rec.delete(f)
  public fun export(f: RecordingFile, uri: Uri): Job = rec.export(f, uri)
  public fun listen(f: RecordingFile) { rec.listen(f) }
  public fun dismissMessage() { rec.dismissMessage() }
}
