/*
 * Downloads a model file into a sibling ".part" file, resuming from that file's current length
 * with an HTTP Range request. Each redirect hop is followed by hand. Once the byte count matches,
 * the file is checked by ModelIntegrity and then renamed onto the target. A shared cancel flag and
 * the volatile current connection let cancel() stop the work from another thread. The progress
 * callback receives the byte count so far and true only once all bytes are present.
 */
package com.pelvatix.app

import java.io.File
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The flag may be shared with the caller; it is polled before each hop, before each buffer read,
 * and after verification.
 */
class ModelTransfer(private val cancelled: AtomicBoolean = AtomicBoolean(false)) {
    /**
     * Holds the hop in progress so cancel() can disconnect it and unblock a pending read.
     */
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    fun download(model: AsrModel, target: File, progress: (Long, Boolean) -> Unit) {
        try {
            transfer(model, target, progress)
        } finally {
            connection?.disconnect()
            connection = null
        }
    }

    private fun transfer(model: AsrModel, target: File, progress: (Long, Boolean) -> Unit) {
        val temporary = File("${target.path}.part")
        target.parentFile!!.mkdirs()
        // A partial file longer than the model cannot be resumed, so it is removed, and the
        // transfer fails if removal fails.
        if (temporary.length() > model.bytes && !temporary.delete()) error("Check failed.")
        var offset = temporary.length()
        // When the partial file already has exactly model.bytes, no request is made and the code
        // goes straight to verification.
        if (offset < model.bytes) {
            var url = model.downloadUrl ?: error("Tento model je pribalený v APK.")
            var active: HttpURLConnection? = null
            // Redirects are followed manually so every hop passes checkedModelUrl.
            for (redirect in 0..5) {
                if (cancelled.get()) throw InterruptedIOException("Sťahovanie pozastavené.")
                active = (checkedModelUrl(url).toURL().openConnection() as HttpURLConnection).also {
                    connection = it; it.instanceFollowRedirects = false
                    it.connectTimeout = 20_000; it.readTimeout = 15_000
                    it.setRequestProperty("Accept-Encoding", "identity")
                    it.setRequestProperty("User-Agent", "VoiMem-Models/1")
                    if (offset > 0) it.setRequestProperty("Range", "bytes=$offset-")
                }
                val code = active.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val next = active.getHeaderField("Location") ?: error("Presmerovanie nemá cieľ.")
                    url = modelRedirect(url, next); active.disconnect()
                    check(redirect < 5) { "Príliš veľa presmerovaní modelu." }
                    continue
                }
                check(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    "Server modelu odpovedal HTTP $code. Skús pokračovať neskôr."
                }
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    val range = active.getHeaderField("Content-Range") ?: error("Server nepotvrdil rozsah súboru.")
                    val pattern = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                    val match = checkNotNull(pattern.matchEntire(range)) { "Nesprávny rozsah súboru." }
                    // With offset 400 and model.bytes 1000, only "bytes 400-999/1000" is accepted.
                    check(match.groupValues[1].toLong() == offset &&
                        match.groupValues[2].toLong() == model.bytes - 1 &&
                        match.groupValues[3].toLong() == model.bytes) { "Server poslal inú časť modelu." }
                } else offset = 0
                val reportedBytes = active.contentLengthLong
                // An unknown length (-1) is allowed; otherwise it must equal the bytes still
                // missing.
                check(reportedBytes < 0 || reportedBytes == model.bytes - offset) {
                    "Server poslal inú veľkosť modelu."
                }
                break
            }
            val open = active ?: error("Model sa nepodarilo pripojiť.")
            try {
                RandomAccessFile(temporary, "rw").use { file ->
                    file.setLength(offset)
                    file.seek(offset)
                    progress(offset, false)
                    open.inputStream.use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            if (cancelled.get()) throw InterruptedIOException("Sťahovanie pozastavené.")
                            val read = input.read(buffer)
                            if (read < 0) break
                            offset += read
                            check(offset <= model.bytes) { "Server prekročil deklarovanú veľkosť modelu." }
                            file.write(buffer, 0, read)
                            progress(offset, false)
                        }
                    }
                    // Forces written bytes to disk before verification and rename.
                    file.fd.sync()
                }
            } finally { open.disconnect(); connection = null }
        }
        // A short stream keeps the ".part" file, so a later call resumes from its length.
        if (offset != model.bytes) error("Spojenie sa prerušilo. Pokračuj v sťahovaní.")
        progress(offset, true)
        try {
            ModelIntegrity.verify(temporary, model, cancelled)
        } catch (error: Exception) {
            // A failed check discards the partial file unless the run was cancelled, in which case
            // the file is kept for resuming.
            if (!cancelled.get()) temporary.delete()
            throw error
        }
        if (cancelled.get()) throw InterruptedIOException("Sťahovanie pozastavené.")
        check(temporary.renameTo(target)) { "Overený model sa nepodarilo uložiť." }
    }
}
