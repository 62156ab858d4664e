package com.synedex

import java.io.File

/**
 * Starts stubs/server/StandInServer.java once for the test JVM and points the app's hosts at it
 * through the `synedex.host` setting.
 */
object StandInServer {
    val url: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/StandInServer.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        line.removePrefix("listening ").trim()
    }

    fun start(): String = url.also { System.setProperty("synedex.host", it) }
}
