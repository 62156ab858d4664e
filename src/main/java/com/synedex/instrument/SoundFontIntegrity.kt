/*
 * Detects a missing, non-SF2 or truncated file from a cheap header read, and fingerprints a file
 * by hashing its first and last megabyte plus its size.
 */
package com.synedex.instrument

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Diagnóstico de arquivo ausente/truncado a partir de um cabeçalho barato.
 */
object SoundFontIntegrity {
    fun check(file: File): List<String> {
        if (!file.isFile) return listOf("arquivo ausente")
        val header = ByteArray(64)
        val read = file.inputStream().use { it.read(header) }
        if (read < 12 || !SoundFontFormat.isSoundFontHeader(header)) {
            return listOf("cabecalho SF2 invalido")
        }
        // The RIFF size is little-endian in bytes 4-7 and excludes the 8-byte chunk header: bytes
        // 00 10 00 00 expect 4096 + 8 = 4104 bytes.
        val declared = (
            header[4].toLong() and 0xFFL
            or ((header[5].toLong() and 0xFFL) shl 8)
            or ((header[6].toLong() and 0xFFL) shl 16)
            or ((header[7].toLong() and 0xFFL) shl 24)
        ) + 8L
        return if (declared > file.length()) {
            listOf("arquivo incompleto (" + file.length() + "" + declared + " bytes)")
        } else {
            emptyList()
        }
    }

    /**
     * Impressão digital local: tamanho + início/fim do arquivo, sem
     * carregar o arquivo inteiro em memória.
     */
    fun fingerprint(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val size = file.length()
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(1024 * 1024)
            val first = raf.read(buffer)
            if (first > 0) digest.update(buffer, 0, first)
            // Files up to 1 MiB are hashed once; under 2 MiB the tail block overlaps the first.
            if (size > buffer.size.toLong()) {
                raf.seek(size - buffer.size.toLong())
                val last = raf.read(buffer)
                if (last > 0) digest.update(buffer, 0, last)
            }
        }
        digest.update(size.toString().toByteArray(Charsets.UTF_8))
        // The hex of the first 12 digest bytes gives 24 characters.
        return digest.digest().take(12).joinToString("") { "%02x".format(it) }
    }
}
