package com.pelvatix.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Plain HTTP on a free port, or HTTPS on 127.0.0.1:443 (where jdk.net.hosts.file puts the official hosts). */
class LocalServer(https: Boolean = false, handle: LocalServer.(HttpExchange, String) -> Unit) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String?>()
    private val server = if (!https) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        else HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { try { handle(it, it.requestURI.path) } catch (_: java.io.IOException) {} finally { it.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun send(exchange: HttpExchange, text: String, code: Int = 200) =
        exchange.sendResponseHeaders(code, text.length.toLong()).also { exchange.responseBody.write(text.toByteArray()) }

    /** Serves [data] from the Range asked; with [gate], a whole answer waits after 1 KiB (at most 5 s: JDK TLS closes only after a blocked read). */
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
        lateinit var certificate: ByteArray

        /** A keytool-made key for the official hosts, trusted by default; [certificate] also serves as the app's signer. */
        val tls: SSLContext by lazy {
            val store = File.createTempFile("tls", ".p12").apply { delete() }
            val password = "secret".toCharArray()
            check(ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "$store",
                "-storepass", "secret", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=models.example",
                "-ext", "SAN=dns:models.example,dns:updates.example", "-validity", "2").start().waitFor() == 0)
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
            certificate = keys.getCertificate("t").encoded
            SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
                SSLContext.setDefault(this); HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }

        fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    }
}
