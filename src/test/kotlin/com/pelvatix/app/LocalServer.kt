package com.pelvatix.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plain HTTP on a free port of 127.0.0.1 (the official hosts are stubs/official-hosts). */
class LocalServer(handle: LocalServer.(HttpExchange, String) -> Unit) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { try { handle(it, it.requestURI.path) } catch (_: java.io.IOException) {} finally { it.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun send(exchange: HttpExchange, text: String, code: Int = 200) =
        exchange.sendResponseHeaders(code, text.length.toLong()).also { exchange.responseBody.write(text.toByteArray()) }

    /** Serves [data] from the Range asked; with [gate], a whole answer waits after 1 KiB (at most 5 s). */
    fun file(exchange: HttpExchange, data: ByteArray, gate: CountDownLatch? = null, contentRange: String? = null) {
        val from = exchange.requestHeaders.getFirst("Range").also { ranges += it }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        if (from > 0) exchange.responseHeaders.add("Content-Range", contentRange ?: "bytes $from-${data.size - 1}/${data.size}")
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (data.size - from).toLong())
        val split = if (gate != null && from == 0) 1024 else from
        exchange.responseBody.apply { write(data, from, split - from); flush() }
        gate?.await(5, TimeUnit.SECONDS)
        exchange.responseBody.write(data, split, data.size - split)
    }

    companion object {
        fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    }
}
