package com.synedex.catalog

import com.synedex.waitFor
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.synedex.OxeApplication
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf

/** Shared steps of the store, Pix and update tests (not a test). */
object StoreSteps {
    /** Runs [action] and waits until the coroutines it launched on the app's scope have ended. */
    fun settle(app: OxeApplication, action: () -> Unit) {
        val before = app.appScope.coroutineContext.job.children.toSet()
        action()
        val started = app.appScope.coroutineContext.job.children.toSet() - before
        waitFor("the app's work") { started.none { it.isActive } }
    }

    fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    /**
     * Points the app's hosts, during [block], at a tiny site of the test's own whose [answer]
     * gives what the stand-in server never does (an ended or approved charge, a bad catalogue).
     */
    fun <T> site(answer: (HttpExchange) -> Unit, block: () -> T): T {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.executor = Executors.newCachedThreadPool() // an answer may wait for another request
        server.start()
        val host = System.getProperty("synedex.host")
        System.setProperty("synedex.host", "http://127.0.0.1:${server.address.port}")
        try {
            return block()
        } finally {
            if (host == null) System.clearProperty("synedex.host") else System.setProperty("synedex.host", host)
            server.stop(0)
        }
    }

    /** A site that gives every request the same answer. */
    fun <T> site(code: Int, text: String, block: () -> T): T = site({ it.reply(code, text) }, block)
}
