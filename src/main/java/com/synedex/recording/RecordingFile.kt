/*
 * Pairs a recording's file with its duration.
 */
package com.synedex.recording

import java.io.File

/**
 * One recording on disk.
 */
data class RecordingFile(val file: File, val durationMs: Long) {
    val name: String get() = file.name
    /**
     * Reads the file length on each access; 1,048,576 bytes give 1.0.
     */
    val sizeMb: Double get() = file.length() / (1024.0 * 1024.0)
}
