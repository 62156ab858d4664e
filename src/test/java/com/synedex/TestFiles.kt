/*
 * Builds test inputs in memory: WAV and SoundFont 2 files, zip archives, and a helper that writes
 * bytes to disk. Every RIFF structure is composed from chunk and list. chunk writes a
 * four-character id, a little-endian length and the payload. list wraps nested chunks in a LIST
 * chunk.
 */
package com.synedex

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** Small input files that the tests make for themselves. */
object TestFiles {
    /**
     * Allocates exactly size bytes in little-endian order; fill must write no more than that or
     * ByteBuffer throws, and any unwritten bytes stay zero.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    private fun chunk(id: String, data: ByteArray): ByteArray {
        // The length field keeps the unpadded size while an odd payload gets one zero byte, so the
        // next chunk starts on an even offset: a 3-byte payload is stored in 4 bytes with length
        // 3.
        val padded = if (data.size % 2 == 1) data + 0 else data
        return id.toByteArray() + le(4) { putInt(data.size) } + padded
    }

    private fun list(kind: String, vararg chunks: ByteArray) =
        chunk("LIST", kind.toByteArray() + chunks.fold(ByteArray(0)) { a, b -> a + b })

    /**
     * Fixed 20-byte name field: longer text is cut, shorter text is zero-filled.
     */
    private fun name20(s: String) = s.toByteArray().copyOf(20)

    /** A 16-bit mono PCM WAV of a decaying sine. */
    fun wav(seconds: Double = 0.25, rate: Int = 11025, hz: Double = 440.0): ByteArray {
        // With the defaults, 11025 * 0.25 gives 2756 samples, 5512 data bytes.
        val n = (rate * seconds).toInt()
        val data = le(n * 2) { repeat(n) { putShort((12000 * sin(2 * PI * hz * it / rate)).toInt().toShort()) } }
        // fmt fields in order: format 1 (PCM), one channel, the sample rate, byte rate rate * 2
        // and block align 2 for 16-bit mono, then 16 bits per sample.
        val fmt = le(16) { putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16) }
        return chunk("RIFF", "WAVE".toByteArray() + chunk("fmt ", fmt) + chunk("data", data))
    }

    /** A minimal valid SoundFont 2: one looped sine sample, one instrument, one preset per name. */
    fun sf2(vararg presets: String = arrayOf("Piano")): ByteArray {
        val n = 2100
        // 2100 samples of a sine with a 50-sample period, followed by 92 zero bytes, the 46 zero
        // samples SoundFont 2 expects after each sample.
        val pcm = le(n * 2 + 92) { repeat(n) { putShort((12000 * sin(2 * PI * it / 50)).toInt().toShort()) } }
        val info = list("INFO", chunk("ifil", le(4) { putShort(2); putShort(1) }),
            chunk("isng", "EMU8000\u0000".toByteArray()), chunk("INAM", "Teste\u0000".toByteArray()))
        val phdr = ByteArrayOutputStream()
        presets.forEachIndexed { i, p ->
            phdr.write(name20(p) + le(18) { putShort(i.toShort()); putShort(0); putShort(i.toShort()) })
        }
        // The closing EOP record's bag index is presets.size, one past the last real bag.
        phdr.write(name20("EOP") + le(18) { putShort(0); putShort(0); putShort(presets.size.toShort()) })
        // Preset bag i starts at generator i, and a terminal bag follows at presets.size.
        val pbag = le(4 * (presets.size + 1)) { repeat(presets.size) { putShort(it.toShort()); putShort(0) }
            putShort(presets.size.toShort()); putShort(0) }
        // Each preset bag holds one generator, 41 (instrument) with value 0, so every preset plays
        // the one instrument; a zeroed terminal record follows.
        val pgen = le(4 * (presets.size + 1)) { repeat(presets.size) { putShort(41); putShort(0) }; putInt(0) }
        val inst = name20("Inst") + le(2) { putShort(0) } + name20("EOI") + le(2) { putShort(1) }
        // Instrument generators: key range 0 to 127 (43), sample modes 1 for a continuous loop
        // (54), and sample ID 0 (53), then a zeroed terminal record; ibag gives the instrument
        // generators 0 to 2 and a terminal bag at 3.
        val igen = le(12) { putShort(43); put(0); put(127); putShort(54); putShort(1); putShort(53); putShort(0) } +
            le(4) { putInt(0) }
        // Sample header: start 0, end n, loop 1000 to 2000, rate 22050, original pitch 69 with no
        // correction, link 0 and type 1 for mono, then a zeroed EOS record.
        val shdr = name20("Sine") + le(26) { putInt(0); putInt(n); putInt(1000); putInt(2000); putInt(22050)
            put(69); put(0); putShort(0); putShort(1) } + name20("EOS") + ByteArray(26)
        val pdta = list("pdta", chunk("phdr", phdr.toByteArray()), chunk("pbag", pbag), chunk("pmod", ByteArray(10)),
            chunk("pgen", pgen), chunk("inst", inst), chunk("ibag", le(8) { putShort(0); putShort(0); putShort(3); putShort(0) }),
            chunk("imod", ByteArray(10)), chunk("igen", igen), chunk("shdr", shdr))
        return chunk("RIFF", "sfbk".toByteArray() + info + list("sdta", chunk("smpl", pcm)) + pdta)
    }

    /** A zip of entries (name to bytes). */
    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Entries are written in the given order; a repeated name makes ZipOutputStream throw.
        ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
        return out.toByteArray()
    }

    /**
     * Creates missing parent folders, so the name may include subfolders; an existing file is
     * overwritten.
     */
    fun write(dir: File, name: String, bytes: ByteArray): File =
        File(dir, name).apply { parentFile?.mkdirs(); writeBytes(bytes) }
}
