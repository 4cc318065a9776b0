/*
 * Downloads an APK into a ".part" file beside the target, resuming from the bytes already there,
 * then checks length and SHA-256 before renaming it into place. An existing target of the right
 * size and hash is reused without any request. cancel sets a flag polled in the read loop and
 * disconnects the live connection kept in the volatile field, which download clears when it ends.
 */
package com.pelvatix.app

import java.io.File
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

class ApkTransfer {
    @Volatile
    private var connection: HttpURLConnection? = null
    private val cancelled = AtomicBoolean(false)

    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    fun download(url: String, bytes: Long, sha256: String, target: File, progress: (Long, Boolean) -> Unit) {
        checkedModelUrl(url)
        require(bytes in 1024L..(512L shl 20) && sha256.matches(HEX64))
        target.parentFile!!.mkdirs()
        if (target.isFile && target.length() == bytes) {
            if (fileSha256(target) == sha256) {
                progress(bytes, true)
                return
            }
        }
        val part = File("${target.path}.part")
        if (part.length() > bytes) check(part.delete())
        var done = part.length()
        // Requires room for the remaining bytes plus a 32 MiB margin; e.g. bytes 100 MiB with 40
        // MiB done needs more than 92 MiB free.
        check(target.parentFile!!.usableSpace > bytes - done + (32L shl 20)) { "V telefóne nie je dosť miesta na aktualizáciu." }
        try {
            if (done < bytes) {
                val current = (checkedModelUrl(url).toURL().openConnection() as HttpURLConnection).also { connection = it }
                current.apply {
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("Accept-Encoding", "identity")
                    // Resume a partially downloaded file
                    if (done > 0) setRequestProperty("Range", "bytes=$done-")
                }
                val code = current.responseCode
                check(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) { "Aktualizácia sa nedá stiahnuť (HTTP $code)." }
                // A 200 reply resends the whole file, so done is reset and setLength below
                // truncates the stale part; a 206 reply must cover exactly done through the last
                // byte, or appended data would land at the wrong offset.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    check(current.getHeaderField("Content-Range") == "bytes $done-${bytes - 1}/$bytes") { "Neplatné pokračovanie sťahovania." }
                } else done = 0
                current.contentLengthLong.let {
                    // -1 means the server sent no length; otherwise it must equal the bytes still
                    // missing.
                    check(it == -1L || it == bytes - done) { "Veľkosť aktualizácie nesúhlasí." }
                }
                RandomAccessFile(part, "rw").use { file ->
                    file.setLength(done)
                    file.seek(done)
                    current.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (cancelled.get()) throw InterruptedIOException("Sťahovanie aktualizácie je pozastavené.")
                            val count = input.read(buffer)
                            if (count < 0) break
                            done += count
                            check(done <= bytes) { "Server poslal príliš veľký súbor." }
                            file.write(buffer, 0, count)
                            progress(done, false)
                        }
                    }
                }
            }
            // Rechecked after the loop so a cancel that ends the stream is reported as a pause
            // rather than as an incomplete file.
            if (cancelled.get()) throw InterruptedIOException("Sťahovanie aktualizácie je pozastavené.")
            check(part.length() == bytes) { "Aktualizácia nie je úplná. Skús pokračovať v sťahovaní." }
            progress(bytes, true)
            // A mismatching part is deleted so the next attempt starts from zero instead of
            // resuming bad data.
            check(fileSha256(part) == sha256) { part.delete(); "Kontrolný súčet aktualizácie nesúhlasí. Súbor sa nepoužije." }
            check(!target.exists() || target.delete())
            check(part.renameTo(target)) { "Aktualizácia sa nedá uložiť." }
        } finally {
            connection?.disconnect(); connection = null
        }
    }

    private companion object {
        val HEX64 = Regex("[a-f0-9]{64}")
    }
}
