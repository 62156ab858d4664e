package com.synedex.recording

/**
 * The state of a recording.
 * [active] = a recording is in progress; [file] = its file name (null when inactive).
 */
data class RecordingState(
    val active: Boolean = false,
    val file: String? = null,
    val elapsedMs: Long = 0L,
    val bytes: Long = 0L,
    val droppedFrames: Long = 0L,
)
