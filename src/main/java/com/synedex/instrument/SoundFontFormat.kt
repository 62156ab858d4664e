package com.synedex.instrument

import java.util.Locale

/** Validação de formato de arquivos SoundFont. */
object SoundFontFormat {
    fun isSoundFontHeader(header: ByteArray): Boolean {
        if (header.size < 12) return false
        // "RIFF" .... "sfbk": o SF2 é um contêiner RIFF, e os 4 bytes de
        // tamanho no meio não são verificados aqui.
        if (header[0] != 'R'.code.toByte() || header[1] != 'I'.code.toByte()
            || header[2] != 'F'.code.toByte() || header[3] != 'F'.code.toByte()
        ) return false

        return header[8] == 's'.code.toByte() && header[9] == 'f'.code.toByte()
            && header[10] == 'b'.code.toByte() && header[11] == 'k'.code.toByte()
    }

    /**
     * Procura o chunk "ifil" (informações de versão) sem assumir que ele
     * vem primeiro.
     */
    fun majorVersion(header: ByteArray): Int? {
        var i = 12
        while (i <= header.size - 10) {
            val isIfil = header[i] == 'i'.code.toByte()
                && header[i + 1] == 'f'.code.toByte()
                && header[i + 2] == 'i'.code.toByte()
                && header[i + 3] == 'l'.code.toByte()
            if (isIfil) {
                val major = (header[i + 8].toInt() and 0xFF) or
                    ((header[i + 9].toInt() and 0xFF) shl 8)
                return major
            }
            i++
        }
        return null
    }

    /** Nome de arquivo conservador para salvar um import. */
    fun safeFileName(displayName: String): String {
        val cleaned = displayName
            .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
            .trim()
            .trimStart('.')
        return (cleaned.ifEmpty { "soundfont" }).take(120).let {
            if (it.lowercase(Locale.ROOT).endsWith(".sf2") || it.lowercase(Locale.ROOT).endsWith(".sf3")) it
            else it + ".sf2"
        }
    }
}
