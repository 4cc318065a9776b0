/*
 * Splits a saved recording's sample count into overlapping windows, writes comparison output
 * through a synced temporary file that then replaces the target, and decides whether an audio
 * session may start based on the app's busy flags.
 */
package com.pelvatix.app

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.min

/**
 * Each window holds at most 320,000 samples, and each next window starts 32,000 before the
 * previous end. For example, 700,000 samples give 0–320,000, 288,000–608,000 and 576,000–700,000,
 * and the last window always ends exactly at samples.
 */
fun savedAsrWindows(samples: Long): List<SavedAsrWindow> {
    require(samples > 0)
    val out = ArrayList<SavedAsrWindow>()
    var start = 0L
    while (start < samples) {
        val end = min(samples, start + 320_000L)
        out.add(SavedAsrWindow(start, end))
        if (end == samples) break
        start = end - 32_000L
    }
    return out
}

/** Writes the content to a temporary file, syncs it and moves it over the target. */
fun writeComparisonFile(target: File, content: String) {
    target.parentFile!!.mkdirs()
    val temp = File("${target.path}.new")
    try {
        temp.outputStream().use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        try {
            Files.move(
                temp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary path no longer exists, so this only removes a
        // partial file left by a failed write or move.
        temp.delete()
    }
}

fun canBeginAudioSession(
    mode: String, ready: Boolean, busy: Boolean, recording: Boolean,
    comparing: Boolean, modelsBusy: Boolean
): Boolean =
    ready && !busy && !comparing && !modelsBusy && (mode == "microphone" || !recording)
