/*
 * Reads only the header of a WAV file and returns its format, frame count and optional root key,
 * never the sample data. After checking the RIFF and WAVE signature it walks the chunks from byte
 * 12, keeping the last fmt, data and smpl values seen. It then rejects anything that is not mono
 * or stereo PCM 16/24/32 or 32-bit float with a non-empty data chunk.
 */
package com.synedex.sampler

import java.io.File
import java.io.RandomAccessFile

object WavHeaderReader {
    fun read(file: File): WavHeader {
        RandomAccessFile(file, "r").use { raf ->
            val riff = ByteArray(12)
            raf.readFully(riff)
            require(
                String(riff, 0, 4, Charsets.US_ASCII) == "RIFF" && String(riff, 8, 4, Charsets.US_ASCII) == "WAVE"
            ) { "${file.name} nao e um WAV" }

            var channels = 0
            var sampleRate = 0
            var bits = 0
            var format = 0
            var dataBytes = -1L
            var blockAlign = 0
            var rootKey: Int? = null

            val header = ByteArray(8)
            var pos = 12L
            // Stops once fewer than 8 bytes remain for another chunk header; sizes are read as
            // unsigned 32-bit values.
            while (pos + 8 <= raf.length()) {
                raf.seek(pos)
                raf.readFully(header)
                val id = String(header, 0, 4, Charsets.US_ASCII)
                val size = le32(header, 4)
                when (id) {
                    "fmt " -> {
                        // At most 40 bytes are read; format, channels, rate, block alignment and
                        // bits sit at body offsets 0, 2, 4, 12 and 14.
                        val body = ByteArray(minOf(size, 40L).toInt())
                        raf.readFully(body)
                        format = le16(body, 0)
                        channels = le16(body, 2)
                        sampleRate = le32(body, 4).toInt()
                        blockAlign = le16(body, 12)
                        bits = le16(body, 14)
                        // WAVE_FORMAT_EXTENSIBLE: o formato real está no sub-tipo.
                        if (format == 0xFFFE && body.size >= 26) {
                            format = le16(body, 24)
                        }
                    }
                    "data" -> dataBytes = size
                    "smpl" -> if (size >= 36) {
                        val body = ByteArray(36)
                        raf.readFully(body)
                        // Offset 12 do corpo: nota MIDI de referência.
                        val root = le32(body, 12).toInt()
                        // A note outside 0..127 leaves rootKey null.
                        rootKey = root.takeIf { it in 0..127 }
                    }
                }
                // RIFF alinha chunks em palavra: ímpar ganha 1 byte de padding.
                pos += 8 + size + (size and 1)
            }

            require(channels in 1..2) { "${file.name}: apenas mono ou estereo" }
            val pcmOk = format == 1 && bits in setOf(16, 24, 32)
            val floatOk = format == 3 && bits == 32
            require(pcmOk || floatOk) {
                "${file.name}: formato nao suportado ($bits bits); use PCM 16/24/32 ou float 32"
            }
            require(dataBytes > 0 && blockAlign > 0) { "${file.name}: WAV sem dados" }
            // Frames are data bytes over block alignment: 48000 bytes of 16-bit stereo with
            // blockAlign 4 give 12000 frames.
            return WavHeader(
                channels, sampleRate, bits, format, dataBytes / blockAlign, rootKey
            )
        }
    }

    private fun le16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun le32(b: ByteArray, o: Int) =
        (le16(b, o).toLong()) or (le16(b, o + 2).toLong() shl 16)
}
