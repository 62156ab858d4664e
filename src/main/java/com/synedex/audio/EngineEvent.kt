/*
 * Parses one tab-separated engine log line into an event with a sequence number, a timestamp, a
 * level and a message.
 */
package com.synedex.audio

/**
 * Evento do motor.
 * Formato de linha: "seq\twallClockMs\tlvl\tmsg".
 */
data class EngineEvent(
    val sequence: Long,
    val wallClockMs: Long,
    val level: EventLevel,
    val message: String,
) {
    companion object {
        fun parse(line: String): EngineEvent? {
            // The limit of 4 keeps any further tabs inside the message text.
            val parts = line.split('\t', limit = 4)
            if (parts.size != 4) return null
            val seq = parts[0].toLongOrNull() ?: return null
            val wallClock = parts[1].toLongOrNull() ?: return null
            // The level is an index into EventLevel entries. A missing, non-numeric or
            // out-of-range value falls back to INFO instead of rejecting the line.
            val level = EventLevel.entries.getOrNull(parts[2].toIntOrNull() ?: -1)
                ?: EventLevel.INFO
            return EngineEvent(seq, wallClock, level, parts[3])
        }
    }
}
