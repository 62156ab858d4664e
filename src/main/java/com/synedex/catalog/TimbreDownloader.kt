/*
 * Streams an HTTP resource into a local file while counting its bytes and feeding them to a
 * SHA-256 digest. It fails if the count differs from the declared size or the hex digest does not
 * match. Name-lookup and timeout failures are rethrown as IOExceptions with user-facing messages,
 * and other IOExceptions propagate unchanged. The connection is closed in every outcome.
 */
package com.synedex.catalog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Baixa um arquivo do catálogo para o disco e confirma o SHA-256. */
object TimbreDownloader {
    suspend fun download(
        url: String,
        target: File,
        bytes: Long,
        sha256: String,
        name: String,
        progress: (Long) -> Unit = {},
    ) {
        // O tamanho é conferido antes do SHA, para que um arquivo truncado tenha
        // mensagem própria. A cópia verifica o cancelamento da coroutine a cada laço.
        val connection = (URL(ServerHost.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "SyneDex")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("$name: o servidor respondeu ${connection.responseCode}")

            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(65_536)
                    var lastReport = 0L
                    while (true) {
                        // ensureActive throws CancellationException once the coroutine is
                        // cancelled, so a cancelled download stops before the next read instead of
                        // after the whole body.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        read += n
                        // Interrompe assim que passa do tamanho declarado.
                        if (read > bytes) throw IOException("$name: arquivo maior que o esperado")
                        // Progress fires at most once per 262,144 bytes of growth, so with full 64
                        // KiB reads it fires at 256 KiB, 512 KiB and so on, and the last partial
                        // stretch is not reported.
                        if (read - lastReport >= 256 * 1024) {
                            lastReport = read
                            progress(read)
                        }
                    }
                }
            }

            // The loop already rejects oversize data, so only a short body reaches this check, for
            // example a stream that ends at 30 MB of 40 MB.
            if (read != bytes)
                throw IOException(
                    "$name: download incompleto (${megabytes(read)} de ${megabytes(bytes)}). Tente de novo."
                )
            // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned,
            // giving 64 characters.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256, true))
                throw IOException("$name: arquivo corrompido no download. Tente de novo.")
        } catch (e: UnknownHostException) {
            throw IOException("Sem internet: conecte ao Wi-Fi e tente de novo")
        } catch (e: SocketTimeoutException) {
            throw IOException("A conexao caiu: tente de novo (de preferencia no Wi-Fi)")
        } finally {
            // This runs after success and after every exception, including the remapped ones.
            connection.disconnect()
        }
    }
}
