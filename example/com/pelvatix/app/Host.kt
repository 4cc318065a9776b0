// The host's part for the example and the tests: Android is Robolectric here, so this launches
// MainActivity, plays the Dart side over the Flutter stand-in's messenger (method calls and the
// state stream), idles the main looper while it waits, starts the services that the app asked
// Android to start (Robolectric only records them), and feeds the microphone (Robolectric's
// AudioRecord shadow) from 16 kHz mono PCM, at the pace a real microphone delivers it.
package com.pelvatix.app

import android.app.Service
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.Shadows.shadowOf

class HostError(val code: String, message: String?) : RuntimeException("$code: $message")

class Host {
    lateinit var activity: ActivityController<MainActivity>
    @Volatile var state: Map<String, Any?> = emptyMap()
        private set
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()

    private val messenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    /** The device's AAC codec: Robolectric's codec shadow passes the samples through. */
    fun start(): Host {
        val passThrough = ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough)
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger.listen("murmur2/voimem-state", null, object : EventChannel.EventSink {
            @Suppress("UNCHECKED_CAST")
            override fun success(event: Any?) { state = event as Map<String, Any?> }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        return this
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = "murmur2/voimem", timeoutMs: Long = 60_000): Any? {
        var reply: Result<Any?>? = null
        messenger.invoke(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Result.success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Result.failure(HostError(errorCode, errorMessage))
            }
            override fun notImplemented() { reply = Result.failure(HostError("NOT_IMPLEMENTED", method)) }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply == null) {
            check(System.currentTimeMillis() < deadline) { "No reply to $method" }
            pump()
        }
        return reply!!.getOrThrow()
    }

    /** Runs the main looper for a few milliseconds and starts any service the app asked for. */
    fun pump(ms: Long = 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = application.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
        Thread.sleep(ms)
    }

    fun waitUntil(timeoutMs: Long = 60_000, condition: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition(state)) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting; state: $state" }
            pump()
        }
        return state
    }

    /** What the microphone hears: these samples, then silence, delivered [speed] times real time. */
    fun microphone(samples: ShortArray, speed: Double = 1.0) {
        // Robolectric asks the provider on every read, so one source serves the whole recording.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            var position = 0
            var started = 0L
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                if (position == 0) started = System.nanoTime()
                val waitMs = (started + ((position + sizeInShorts) * 1_000_000_000L / 16_000 / speed).toLong() - System.nanoTime()) / 1_000_000
                if (waitMs > 0) Thread.sleep(waitMs)
                for (i in 0 until sizeInShorts) {
                    audioData[offsetInShorts + i] = if (position + i < samples.size) samples[position + i] else 0
                }
                position += sizeInShorts
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
    }

    /**
     * Records [samples] through the app channel as a user would (the bundled model selected, the
     * microphone started, stopped after the samples) and returns the saved session's id.
     */
    fun record(samples: ShortArray, speed: Double = 2.0, windowSeconds: Int = 3): String {
        if (state["ready"] != true) {
            call("selectModel", mapOf("id" to "whisper-tiny"))
            waitUntil { it["ready"] == true }
        }
        val previous = state["sessionId"]
        microphone(samples, speed)
        call("startMicrophone", mapOf("windowSeconds" to windowSeconds))
        waitUntil { it["sessionId"] != previous && (it["seconds"] as Number).toDouble() >= samples.size / 16_000.0 }
        call("stop")
        waitUntil(120_000) { it["busy"] == false && it["recording"] == false }
        return state["sessionId"] as String
    }

    fun close() {
        services.values.forEach { it.destroy() }
        activity.pause().stop().destroy()
    }

    companion object {
        /** Reads the samples of a 16 kHz mono PCM16 WAV file. */
        fun wav(file: File): ShortArray {
            val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            data.position(12)
            while (data.remaining() >= 8) {
                val id = ByteArray(4).also { data.get(it) }.toString(Charsets.US_ASCII)
                val size = data.int
                if (id == "data") return ShortArray(size / 2) { data.short }
                data.position(data.position() + size + size % 2)
            }
            error("No data chunk in $file")
        }

        /** Tones of the given frequencies, each [seconds] long and followed by half a second of silence. */
        fun tones(vararg hz: Int, seconds: Double = 5.0): ShortArray {
            val tone = (seconds * 16_000).toInt(); val gap = 8_000
            return ShortArray(hz.size * (tone + gap)) { index ->
                val offset = index % (tone + gap)
                if (offset >= tone) 0 else (8_000 * Math.sin(2 * Math.PI * hz[index / (tone + gap)] * offset / 16_000.0)).toInt().toShort()
            }
        }
    }
}
