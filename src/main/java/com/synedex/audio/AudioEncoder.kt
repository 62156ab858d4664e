/*
 * Converts a 16-bit PCM WAV file into FLAC or into AAC inside an MPEG-4 container, using an
 * Android MediaCodec encoder. encode first calls readWavInfo to locate the sample data, then
 * builds the encoder format with mediaFormat and asks the codec list for a matching encoder. It
 * then runs a single loop that feeds PCM chunks to the codec and drains its output. Errors come
 * back as text messages and null means success; available lets callers check for an encoder before
 * starting.
 */
package com.synedex.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Conversao one-shot WAV -> FLAC ou WAV -> AAC/M4A com MediaCodec.
 * So WAV de 16 bits e aceito, e a ausencia do encoder no aparelho reporta
 * em vez de quebrar.
 */
object AudioEncoder {

    /**
     * WAV needs no encoder. Other formats are probed with a fixed 48000 Hz stereo format, so a
     * file with another rate or channel count is checked again inside encode. Any exception counts
     * as unavailable.
     */
    fun available(format: RecordingFormat): Boolean {
        if (format == RecordingFormat.WAV) return true
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(mediaFormat(format, 48000, 2)) != null
        } catch (t: Throwable) {
            false
        }
    }

    /** Le o cabecalho RIFF/WAVE: so o minimo para mandar blocos pro encoder. */
    data class WavInfo(val rate: Int, val channels: Int, val bits: Int, val dataOffset: Long, val dataBytes: Long)

    /**
     * Walks the chunk list after the 12-byte RIFF header. Each chunk header is a 4-character id
     * plus a little-endian 32-bit size, and the walk stops at the first data chunk. Bad magic, no
     * data chunk or any read error yields null.
     */
    fun readWavInfo(file: File): WavInfo? = try {
        RandomAccessFile(file, "r").use { raf ->
            val hdr = ByteArray(12)
            raf.readFully(hdr)
            if (String(hdr, 0, 4) != "RIFF" || String(hdr, 8, 4) != "WAVE") return@use null
            var rate = 0
            var channels = 0
            var bits = 0
            var dataOffset = -1L
            var dataBytes = 0L
            val chunk = ByteArray(8)
            while (raf.filePointer + 8 <= raf.length()) {
                raf.readFully(chunk)
                val id = String(chunk, 0, 4)
                // The mask reads the size as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
                // than -1.
                val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt().toLong() and 0xFFFFFFFFL
                // A chunk with an odd size is followed by one pad byte, so a 25-byte chunk is
                // skipped as 26 bytes.
                val pad = size and 1L
                if (id == "fmt ") {
                    // At most 40 bytes of fmt are read: channels come from offset 2, the sample
                    // rate from offset 4 and bits per sample from offset 14. A fmt chunk shorter
                    // than 16 bytes makes getShort throw, and the catch then returns null.
                    val body = ByteArray(minOf(size, 40L).toInt())
                    raf.readFully(body)
                    val bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                    channels = bb.getShort(2).toInt()
                    rate = bb.getInt(4)
                    bits = bb.getShort(14).toInt()
                    raf.seek(raf.filePointer + size - body.size + pad)
                } else if (id == "data") {
                    dataOffset = raf.filePointer
                    // Clamped to what the file really holds, so a declared size larger than the
                    // file cannot drive reads past its end.
                    dataBytes = minOf(size, raf.length() - raf.filePointer)
                    break // a partir daqui vem as amostras PCM
                } else {
                    raf.seek(raf.filePointer + size + pad)
                }
            }
            if (dataOffset < 0) return@use null
            WavInfo(rate, channels, bits, dataOffset, dataBytes)
        }
    } catch (t: Throwable) {
        null
    }

    private fun mediaFormat(format: RecordingFormat, rate: Int, channels: Int): MediaFormat {
        // M4A selects AAC LC at 192 kbps and every other format selects FLAC at compression level
        // 5. The 16384-byte max input size matches the chunk sizing in encode.
        val mime = if (format == RecordingFormat.M4A) MediaFormat.MIMETYPE_AUDIO_AAC
                   else MediaFormat.MIMETYPE_AUDIO_FLAC
        return MediaFormat.createAudioFormat(mime, rate, channels).apply {
            if (format == RecordingFormat.M4A) {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
            } else {
                setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 5)
            }
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
    }

    /**
     * Converte [wav] em [out]/[format]. Bloqueante -- chame so em thread de fundo.
     * Null = sucesso. [onProgress] recebe o avanco em 0..1.
     */
    fun encode(wav: File, out: File, format: RecordingFormat,
               onProgress: ((Float) -> Unit)? = null): String? {
        // Every returned string is an error, so WAV gets a message rather than null.
        if (format == RecordingFormat.WAV) return "nada a converter"
        val info = readWavInfo(wav) ?: return "WAV invalido"
        if (info.bits != 16) return "so WAV de 16 bits"
        val inFmt = mediaFormat(format, info.rate, info.channels)
        val codecName = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(inFmt)
        }.getOrNull() ?: return "este aparelho nao tem codificador ${format.name}"

        // These are declared outside the try so that finally can release whichever of them was
        // created.
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var sink: FileOutputStream? = null
        return try {
            codec = MediaCodec.createByCodecName(codecName)
            codec.configure(inFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // AAC packets go through MediaMuxer into MPEG-4, while FLAC output is written raw to a
            // plain stream.
            if (format == RecordingFormat.M4A) muxer = MediaMuxer(out.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            else sink = FileOutputStream(out)

            val bytesPerFrame = info.channels * 2
            // This is the largest multiple of the frame size that fits in 16384 bytes. Stereo
            // gives 4-byte frames and 16384 bytes; three channels give 6-byte frames and 2730 × 6
            // = 16380 bytes.
            val chunk = ByteArray((16384 / bytesPerFrame) * bytesPerFrame)
            var sentFrames = 0L
            val totalFrames = info.dataBytes / bytesPerFrame
            var muxTrack = -1
            var inputDone = false
            var outputDone = false
            val bi = MediaCodec.BufferInfo()

            RandomAccessFile(wav, "r").use { raf ->
                raf.seek(info.dataOffset)
                while (!outputDone) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(10_000L)
                        if (i >= 0) {
                            val buf = codec.getInputBuffer(i)!!
                            // Respeita a capacidade que o codec deu, em frames inteiros.
                            val cap = buf.capacity() - buf.capacity() % bytesPerFrame
                            // The read is bounded by the chunk, the codec buffer and the data
                            // bytes left. Once none are left, want is 0, n becomes -1, and an
                            // empty end-of-stream buffer is queued.
                            val want = minOf(chunk.size.toLong(), cap.toLong(),
                                (totalFrames - sentFrames) * bytesPerFrame).toInt()
                            val n = if (want > 0) raf.read(chunk, 0, want) else -1
                            // Timestamps come from the frames sent so far; 48000 frames at 48000
                            // Hz give 1,000,000 µs.
                            val ptsUs = sentFrames * 1_000_000L / info.rate
                            if (n <= 0) {
                                codec.queueInputBuffer(i, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                buf.clear(); buf.put(chunk, 0, n)
                                codec.queueInputBuffer(i, 0, n, ptsUs, 0)
                                sentFrames += n / bytesPerFrame
                                if (totalFrames > 0 && onProgress != null)
                                    onProgress((sentFrames.toFloat() / totalFrames).coerceIn(0f, 1f))
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(bi, 10_000L)
                    when {
                        // The track is added and the muxer started only when the codec reports its
                        // output format. Any packet arriving before that sees muxTrack -1 and is
                        // not written.
                        o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (muxer != null) {
                            muxTrack = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                        }
                        o >= 0 -> {
                            val ob = codec.getOutputBuffer(o)!!
                            if (bi.size > 0) {
                                ob.position(bi.offset); ob.limit(bi.offset + bi.size)
                                // Com muxer, o buffer de configuracao do codec nao vira amostra.
                                val isConfig = bi.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                                // Without a muxer every non-empty buffer is written, codec config
                                // included.
                                if (muxer == null) {
                                    val bytes = ByteArray(bi.size); ob.get(bytes); sink!!.write(bytes)
                                } else if (!isConfig && muxTrack >= 0) {
                                    muxer.writeSampleData(muxTrack, ob, bi)
                                }
                            }
                            codec.releaseOutputBuffer(o, false)
                            // The loop ends only when the codec signals end of stream on its
                            // output side.
                            if (bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }
            }
            // stop finalizes the MPEG-4 container.
            muxer?.stop()
            if (out.length() == 0L) "arquivo convertido vazio" else null
        } catch (t: Throwable) {
            // Any exception removes the partial output file and reports the message, or the
            // exception class name when the message is null.
            out.delete()
            "falha na conversao: ${t.message ?: t.javaClass.simpleName}"
        } finally {
            // Each release step is wrapped on its own, so one failure does not skip the others.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { muxer?.release() }
            runCatching { sink?.close() }
        }
    }
}
