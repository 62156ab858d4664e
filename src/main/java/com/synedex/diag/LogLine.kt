/*
 * Turns one session log record into a tab-separated line and back, into a readable line with clock
 * time, and into key=value pairs from its message. Because format() replaces tabs in the message,
 * parse() can split on at most four fields.
 */
package com.synedex.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Um registro do log de sessao.
data class LogLine(val timeMs: Long, val level: Char, val tag: String, val message: String) {

    /**
     * For example, a message "a\tb\nc" is written as "a b c".
     */
    fun format(): String = "$timeMs\t$level\t$tag\t${message.replace('\n', ' ').replace('\t', ' ')}"

    fun display(): String = "${timeFormat().format(Date(timeMs))} $level $tag $message"

    // Extrai os pares key=value da mensagem.
    fun values(): Map<String, String> = message.split(' ').mapNotNull { token ->
        val at = token.indexOf('=')
        // A token with no '=', or one that starts with '=', is dropped. "k=v=w" maps k to "v=w",
        // and a repeated key keeps its last value.
        if (at <= 0) null else token.substring(0, at) to token.substring(at + 1)
    }.toMap()

    companion object {
        const val INFO = 'I'
        const val WARN = 'W'
        const val ERROR = 'E'

        // Le uma linha escrita por format(); null se estiver malformada.
        fun parse(line: String): LogLine? {
            val parts = line.split('\t', limit = 4)
            // The level field must be exactly one character, such as "I".
            if (parts.size != 4 || parts[1].length != 1) return null
            val time = parts[0].toLongOrNull() ?: return null
            return LogLine(time, parts[1][0], parts[2], parts[3])
        }

        // A new formatter is built on each call, so none is shared.
        private fun timeFormat(): SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    }
}
