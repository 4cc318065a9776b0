/*
 * Builds on Host's call and waitUntil. ready selects the whisper-tiny model and waits for the
 * ready flag before saving preferences. job looks a task up in the jobs list of the state. import
 * writes a media file, imports it, and waits until its task completes. tones produces the sample
 * arrays that these tests record or import.
 */
package com.pelvatix.app

import java.io.File
import org.robolectric.RuntimeEnvironment

// Queue tests' helpers: the app ready, its jobs, and an imported file.

fun Host.ready(preferences: Map<String, Any?>): Host {
    // Preferences are saved only after the model is ready.
    start(); call("selectModel", mapOf("id" to "whisper-tiny")); waitUntil { it["ready"] == true }
    call("savePreferences", mapOf("values" to preferences)); return this
}

@Suppress("UNCHECKED_CAST")
fun Host.map(method: String, arguments: Map<String, Any?>) = call(method, arguments) as Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun Host.job(id: Any?) = (state["jobs"] as? List<Map<String, Any?>>)?.firstOrNull { it["id"] == id }.orEmpty()
/**
 * Waits up to 120 s for the task to reach any of the given statuses.
 */
fun Host.waitFor(id: Any?, vararg status: String) = waitUntil(120_000) { job(id)["status"] in status }
@Suppress("UNCHECKED_CAST")
fun Host.words(id: String, key: String = "text") = (map("read", mapOf("id" to id))["words"] as List<Map<String, Any?>>).map { it[key] }

fun Host.import(name: String, samples: ShortArray, rate: Int = 16_000, channels: Int = 1): String {
    val uri = mediaFile(File(RuntimeEnvironment.getApplication().cacheDir, name), samples, rate, channels)
    // importFiles answers with one task per file, and this takes the first. Its sessionId is the
    // id of the new recording.
    val task = (call("importFiles", mapOf("files" to listOf(mapOf("uri" to "$uri", "name" to name)))) as List<*>)[0] as Map<*, *>
    waitFor(task["id"], "completed")
    return task["sessionId"] as String
}

/** Tones at [rate] Hz, each [seconds] long and followed by 0.5 s of silence. */
fun tones(rate: Int, vararg hz: Int, seconds: Double = 5.0): ShortArray {
    // For example, rate 16000 with seconds 19.5 gives tone = 312000 samples and period = 312000 +
    // 8000 = 320000.
    val tone = (seconds * rate).toInt(); val period = tone + rate / 2
    // A sample in the tone part of a period is a sine at that period's frequency with amplitude
    // 8000; samples in the gap part are 0.
    return ShortArray(hz.size * period) { i -> if (i % period >= tone) 0 else (8_000 * Math.sin(2 * Math.PI * hz[i / period] * (i % period) / rate)).toInt().toShort() }
}
