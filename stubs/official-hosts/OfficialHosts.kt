// Stand-in for the official hosts models.example (model catalog and files) and updates.example
// (app updates), which can't be had here. HTTPS on 127.0.0.1:443, where jdk.net.hosts.file puts
// both names; its key is made when it starts (keytool), for both names, and this JVM trusts it.
// It serves the files of one folder by request path (the query is ignored), honours
// "Range: bytes=N-" so that a paused download resumes, and answers 404 for anything else. Bodies
// go out at a phone network's pace, so that a download can be paused midway. It computes nothing
// for the app: the folder holds what a real server would answer. Compiled with the example and
// the tests, not into the app.
package com.pelvatix.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class OfficialHosts(folder: File, private val bytesPerSecond: Int = 256 * 1024) : AutoCloseable {
    private val root = folder.canonicalFile
    /** The Range header of each request for a file, null where none was sent. */
    val ranges = CopyOnWriteArrayList<String?>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange -> try { serve(exchange) } catch (_: IOException) {} finally { exchange.close() } }
        start()
    }

    private fun serve(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return exchange.sendResponseHeaders(404, -1)
        val data = file.readBytes()
        val range = exchange.requestHeaders.getFirst("Range").also { ranges += it }
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull() ?: 0
        if (range != null && from !in 0 until data.size) return exchange.sendResponseHeaders(416, -1)
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, (data.size - from).toLong())
        val step = bytesPerSecond / 10
        for (offset in from until data.size step step) {
            exchange.responseBody.apply { write(data, offset, minOf(step, data.size - offset)); flush() }
            if (offset + step < data.size) Thread.sleep(100)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        /** The key, made once in this JVM, for both names; the JVM's default TLS trusts it. */
        val tls: SSLContext by lazy {
            val store = File.createTempFile("official-hosts", ".p12").apply { delete(); deleteOnExit() }
            check(ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "$store",
                "-storepass", "secret", "-alias", "hosts", "-keyalg", "RSA", "-dname", "CN=models.example",
                "-ext", "SAN=dns:models.example,dns:updates.example", "-validity", "2").inheritIO().start().waitFor() == 0)
            val password = "secret".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
            SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
                SSLContext.setDefault(this); HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
