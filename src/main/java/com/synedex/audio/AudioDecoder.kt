package com.synedex.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.synedex.sampler.WavHeaderReader
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Importacao de audio para WAV no armazenamento interno: WAV e copiado, FLAC passa
 * pelo conversor do motor e o resto e decodificado com MediaCodec em PCM 16 bits.
 * Bloqueante -- chame so em thread de fundo.
 */
object AudioDecoder {
    private val EXTENSIONS = setOf("wav", "flac", "mp3", "m4a", "aac", "ogg", "oga", "opus", "3gp", "amr", "mp4")

    /** Lanca IllegalArgumentException com a mensagem para o usuario se [ext] nao for audio legivel. */
    fun requireAudioExtension(ext: String) {
        require(ext.lowercase() in EXTENSIONS) {
            "formato ${if (ext.isEmpty()) "sem extensao" else ".$ext"} nao suportado; use WAV, FLAC, MP3, M4A, AAC, OGG ou OPUS"
        }
    }

    /** Converte [uri] em [out] (WAV). Null = sucesso, senao o erro; [out] nao fica pela metade. */
    fun importToWav(context: Context, uri: Uri, ext: String, out: File, onProgress: (Float) -> Unit = {}): String? =
        try {
            when (ext.lowercase()) {
                "wav" -> copy(context, uri, out)
                "flac" -> {
                    val tmp = File(context.cacheDir, "import-${System.nanoTime()}.flac")
                    try {
                        copy(context, uri, tmp)
                        SampleConverter.flacToWav(tmp.absolutePath, out.absolutePath)?.let { throw IllegalStateException(it) }
                    } finally { tmp.delete() }
                }
                else -> decode(context, uri, out, onProgress)
            }
            // The result must be a WAV the sampler reads; its message names the problem.
            WavHeaderReader.read(out)
            onProgress(1f)
            null
        } catch (t: Throwable) {
            out.delete()
            t.message ?: "arquivo de audio invalido (${t.javaClass.simpleName})"
        }

    /** Duracao do WAV em ms; 0 quando nao da para ler. */
    fun wavDurationMs(file: File): Long {
        val info = AudioEncoder.readWavInfo(file) ?: return 0L
        val frameBytes = info.channels * info.bits / 8
        if (frameBytes <= 0 || info.rate <= 0) return 0L
        return info.dataBytes / frameBytes * 1000L / info.rate
    }

    private fun copy(context: Context, uri: Uri, target: File) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("nao foi possivel abrir o arquivo")
        input.use { i -> target.outputStream().use { o -> i.copyTo(o) } }
    }

    private fun decode(context: Context, uri: Uri, out: File, onProgress: (Float) -> Unit) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("o arquivo nao tem faixa de audio")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            val bi = MediaCodec.BufferInfo()
            var inputDone = false
            var dataBytes = 0L
            RandomAccessFile(out, "rw").use { raf ->
                raf.setLength(0)
                raf.seek(44)  // o cabecalho e escrito no fim, com os tamanhos
                while (true) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(10_000L)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(bi, 10_000L)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = codec.outputFormat
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    } else if (o >= 0) {
                        if (bi.size > 0) {
                            val ob = codec.getOutputBuffer(o)!!
                            ob.position(bi.offset); ob.limit(bi.offset + bi.size)
                            val pcm = pcm16(ob.slice().order(ByteOrder.LITTLE_ENDIAN), encoding)
                            raf.write(pcm)
                            dataBytes += pcm.size
                            if (durationUs > 0) onProgress((bi.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f))
                        }
                        codec.releaseOutputBuffer(o, false)
                        if (bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                if (dataBytes == 0L) throw IllegalStateException("nenhum audio decodificado")
                raf.seek(0)
                raf.write(wavHeader(rate, channels, dataBytes))
            }
        } finally {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    /** Amostras do decodificador em PCM 16 bits little-endian (float e convertido). */
    private fun pcm16(buf: ByteBuffer, encoding: Int): ByteArray = when (encoding) {
        AudioFormat.ENCODING_PCM_16BIT -> ByteArray(buf.remaining()).also { buf.get(it) }
        AudioFormat.ENCODING_PCM_FLOAT -> {
            val floats = buf.asFloatBuffer()
            val bytes = ByteBuffer.allocate(floats.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
            while (floats.hasRemaining()) bytes.putShort((floats.get().coerceIn(-1f, 1f) * 32767f).toInt().toShort())
            bytes.array()
        }
        else -> throw IllegalStateException("formato PCM $encoding do decodificador nao suportado")
    }

    /** Cabecalho RIFF/WAVE de 44 bytes para PCM 16 bits. */
    private fun wavHeader(rate: Int, channels: Int, dataBytes: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII)); putInt((36 + dataBytes).toInt())
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII)); putInt(16)
            putShort(1); putShort(channels.toShort()); putInt(rate)
            putInt(rate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray(Charsets.US_ASCII)); putInt(dataBytes.toInt())
        }.array()
}
