package com.synedex.ui.setlist

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.synedex.setlist.Song
import com.synedex.setlist.TrackStart
import com.synedex.stage.PadScene

// State readers and writers used by the song editor dialog, along with the
// callbacks for importing a track and for dismissing the editor.
private fun readTitleState(state: MutableState<String>): String {
    return state.value
}
private fun readIdState(state: MutableState<Long>): Long {
    return state.value
}
private fun readIndexState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeIndexState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readCountState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeCountState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readOffsetState(state: MutableState<Int>): Int {
    return state.value
}
private fun writeOffsetState(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readGainState(state: MutableState<Float>): Float {
    return state.value
}
private fun writeGainState(state: MutableState<Float>, value: Float) {
    state.value = value
}
private fun readArtistState(state: MutableState<String>): String {
    return state.value
}
private fun readFileState(state: MutableState<String>): String {
    return state.value
}
private fun readPathState(state: MutableState<String>): String {
    return state.value
}
private fun readTrackFileState(state: MutableState<String>): String {
    return state.value
}
private fun readStartState(state: MutableState<TrackStart>): TrackStart {
    return state.value
}
private fun readVolumeState(state: MutableState<Float>): Float {
    return state.value
}
private fun writeVolumeState(state: MutableState<Float>, value: Float) {
    state.value = value
}
private fun readNotesState(state: MutableState<String>): String {
    return state.value
}
private fun onTrackPicked(model: SetlistViewModel, errorState: MutableState<String?>, song: Song?, trackFileState: MutableState<String>, uri: Uri?) {
    // A null uri leaves both the track file and the error untouched.
    if (uri == null) return
    // Clears any earlier message before the import starts.
    writeErrorState(errorState, null)
    model.importTrack(uri) { fileName, error ->
        if (fileName != null) {
            // Re-importing over a file imported in this session? Discard the old
            // one first so it isn't left orphaned when only the newest choice is kept.
            if (readTrackFileState(trackFileState) != song?.trackFile) {
                model.cleanupTrack(readTrackFileState(trackFileState))
            }
            // Must follow the cleanup, which reads the old name from this state; writing first
            // would delete the file just imported.
            writeTrackFileState(trackFileState, fileName)
        }
        // Written on every outcome, so a failure message replaces the one cleared above.
        writeErrorState(errorState, error)
    }
}
private fun onConfirmedCleanup(model: SetlistViewModel, onDismiss: () -> Unit, song: Song?, trackFileState: MutableState<String>) {
    // Drops a track file imported in this session before closing the editor.
    if (readTrackFileState(trackFileState) != song?.trackFile) {
        model.cleanupTrack(readTrackFileState(trackFileState))
    }
    onDismiss()
}
private fun readScenesState(state: MutableState<List<PadScene>>): List<PadScene> {
    return state.value
}
private fun readScenePickerState(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeScenePickerState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
