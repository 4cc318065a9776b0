package com.pelvatix.app

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// Queue tests' helpers: the app ready, its jobs, and the device's part: what a file holds.

fun Host.ready(preferences: Map<String, Any?>): Host {
    start(); call("selectModel", mapOf("id" to "whisper-tiny")); waitUntil { it["ready"] == true }
    call("savePreferences", mapOf("values" to preferences)); return this
}

@Suppress("UNCHECKED_CAST")
fun Host.map(method: String, arguments: Map<String, Any?>) = call(method, arguments) as Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun Host.job(id: Any?) = (state["jobs"] as? List<Map<String, Any?>>)?.firstOrNull { it["id"] == id }.orEmpty()
fun Host.waitFor(id: Any?, vararg status: String) = waitUntil(120_000) { job(id)["status"] in status }
@Suppress("UNCHECKED_CAST")
fun Host.words(id: String, key: String = "text") = (map("read", mapOf("id" to id))["words"] as List<Map<String, Any?>>).map { it[key] }

fun Host.import(name: String, samples: ShortArray, rate: Int = 16_000, channels: Int = 1): String {
    val uri = mediaFile(File(RuntimeEnvironment.getApplication().cacheDir, name), samples, rate, channels)
    val task = (call("importFiles", mapOf("files" to listOf(mapOf("uri" to "$uri", "name" to name)))) as List<*>)[0] as Map<*, *>
    waitFor(task["id"], "completed")
    return task["sessionId"] as String
}

/** Tones at [rate] Hz, each [seconds] long and followed by 0.5 s of silence. */
fun tones(rate: Int, vararg hz: Int, seconds: Double = 5.0): ShortArray {
    val tone = (seconds * rate).toInt(); val period = tone + rate / 2
    return ShortArray(hz.size * period) { i -> if (i % period >= tone) 0 else (8_000 * Math.sin(2 * Math.PI * hz[i / period] * (i % period) / rate)).toInt().toShort() }
}

/** The extractor finds [bytes] (PCM16) in [file] as an AAC track. */
fun track(file: File, bytes: ByteArray, rate: Int = 16_000, channels: Int = 1): Uri {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
    format.setLong(MediaFormat.KEY_DURATION, bytes.size * 500_000L / rate / channels)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file), null), format, bytes)
    return Uri.fromFile(file)
}

fun mediaFile(file: File, samples: ShortArray, rate: Int = 16_000, channels: Int = 1): Uri {
    val bytes = ByteBuffer.allocate(samples.size * 2 * channels).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { value -> repeat(channels) { bytes.putShort(value) } }
    file.writeBytes(ByteArray(1))
    return track(file, bytes.array(), rate, channels)
}
