// The host's part for the example and the tests: Android is Robolectric here, so this launches
// MainActivity, plays the Dart side over the Flutter stand-in's messenger (method calls and the
// state stream), idles the main looper while it waits, starts the services that the app asked
// Android to start (Robolectric only records them), and feeds the microphone (Robolectric's
// AudioRecord shadow) from 16 kHz mono PCM, at the pace a real microphone delivers it. It also
// does the rest of the device's part: what a media file holds (the extractor's AAC track), each
// played file's length (the player), the phone book, a GPS fix, granted permissions, this
// machine's ABI, the installed app's signer and the signer of each APK the app reads.
package com.pelvatix.app

import android.Manifest
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.jar.JarFile
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf

class HostError(val code: String, message: String?) : RuntimeException("$code: $message")

class Host {
    lateinit var activity: ActivityController<MainActivity>
    @Volatile var state: Map<String, Any?> = emptyMap()
        private set
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    val contacts = FakeContacts()
    private val application get() = RuntimeEnvironment.getApplication()

    private val messenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * The device's AAC codec: Robolectric's codec shadow passes the samples through. Its player
     * knows each file's length from the file; its ABI is this machine's.
     */
    fun start(): Host {
        val passThrough = ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough)
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough)
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(lengthMs(File(path(source))), 10) }
        ShadowBuild.setSupportedAbis(arrayOf(if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"))
        ShadowContentResolver.registerProviderInternal("com.android.contacts", contacts.apply { onCreate() })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger.listen("murmur2/voimem-state", null, object : EventChannel.EventSink {
            @Suppress("UNCHECKED_CAST")
            override fun success(event: Any?) { state = event as Map<String, Any?> }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        return this
    }

    /** Sends a call as Dart would; [done] gets the reply on the main thread when it comes. */
    fun send(method: String, arguments: Map<String, Any?>, channel: String, done: (Result<Any?>) -> Unit) =
        messenger.invoke(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = done(Result.success(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                done(Result.failure(HostError(errorCode, errorMessage)))
            override fun notImplemented() = done(Result.failure(HostError("NOT_IMPLEMENTED", method)))
        })

    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = "murmur2/voimem", timeoutMs: Long = 60_000): Any? {
        var reply: Result<Any?>? = null
        send(method, arguments, channel) { reply = it }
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
        // The app starts no recording while its queue works (startMicrophone then does nothing).
        waitUntil(120_000) { it["featureBusy"] == false && it["queuePending"] == 0 }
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

    /** The system dialog's part: these permissions are granted (installing apps: the settings screen's switch). */
    fun grant(vararg permissions: String) {
        shadowOf(application).grantPermissions(*permissions)
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions) shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
    }

    /** A fresh GPS fix, with location on. */
    fun location(latitude: Double, longitude: Double) {
        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = 12f; it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The installed app as the device has it: signed with this certificate (DER). */
    fun installedSigner(certificate: ByteArray) {
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo = signingInfo(listOf(certificate))
    }

    companion object {
        /** A WAV file's chunks by id ("fmt ", "data"); none for a file that is not a WAV. */
        fun chunks(file: File): Map<String, ByteBuffer> {
            val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val chunks = HashMap<String, ByteBuffer>()
            if (data.limit() < 12 || String(data.array(), 0, 4, Charsets.US_ASCII) != "RIFF") return chunks
            data.position(12)
            while (data.remaining() >= 8) {
                val id = ByteArray(4).also { data.get(it) }.toString(Charsets.US_ASCII)
                val size = minOf(data.int, data.remaining())
                chunks[id] = data.slice(data.position(), size).order(ByteOrder.LITTLE_ENDIAN)
                data.position(minOf(data.limit(), data.position() + size + size % 2))
            }
            return chunks
        }

        /** Reads the samples of a 16 kHz mono PCM16 WAV file. */
        fun wav(file: File): ShortArray =
            chunks(file)["data"]?.asShortBuffer()?.let { ShortArray(it.remaining()).also(it::get) } ?: error("No data chunk in $file")

        /** A 16-bit PCM WAV file (any rate, mono or stereo) as a file the device can open. */
        fun mediaFile(file: File): Uri {
            val chunks = chunks(file); val format = chunks.getValue("fmt ")
            val data = chunks["data"] ?: error("No data chunk in $file")
            return track(file.absoluteFile, ByteArray(data.remaining()).also(data::get), format.getInt(4), format.getShort(2).toInt())
        }

        /** A played file's length: a WAV's from its header, else the pass-through codec's 16 kHz mono PCM. */
        fun lengthMs(file: File): Int {
            val chunks = chunks(file); val format = chunks["fmt "] ?: return (file.length() / 32).toInt()
            return (chunks.getValue("data").remaining() * 1000L / (format.getInt(4) * format.getShort(2) * 2)).toInt()
        }

        /** The path behind a data source (Robolectric keeps it as a private string). */
        fun path(source: DataSource) = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

        fun signingInfo(certificates: List<ByteArray>) = SigningInfo().also { shadowOf(it).setSignatures(certificates.map(::Signature).toTypedArray()) }

        /** The signer of an APK's v1 (JAR) signature: the certificates every entry is signed with, none if any is not. */
        fun jarSigners(apk: File): List<ByteArray> = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { it.encoded.toList() }?.toSet()
            }.toSet().singleOrNull().orEmpty().map { it.toByteArray() }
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

/** The phone book's part: the queries ContactDirectory makes, over the contacts added. */
class FakeContacts : ContentProvider() {
    private val people = java.util.concurrent.CopyOnWriteArrayList<Map<String, Any>>()
    private fun digits(value: String) = value.filter(Char::isDigit).takeLast(9)

    /** Adds a contact; returns its lookup key. */
    fun add(name: String, number: String): String {
        val id = people.size + 1L
        people += mapOf("_id" to id, "lookup" to "key-$id", "display_name" to name, "number" to number)
        return "key-$id"
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val path = uri.pathSegments; val last = uri.lastPathSegment.orEmpty()
        val rows = when {
            path[0] == "phone_lookup" -> people.filter { digits(it["number"] as String) == digits(last) }
            path[0] == "data" -> people.filter { it["_id"].toString() == args!![0] }
            path.getOrNull(1) == "filter" -> people.filter { (it["display_name"] as String).contains(last, ignoreCase = true) }
            path.getOrNull(1) == "lookup" -> people.filter { it["lookup"] == path[2] }
            else -> people.filter { it["_id"].toString() == last }
        }
        // Phone.NUMBER is the data table's "data1".
        return MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[if (it == "data1") "number" else it] }) } }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * The package manager's part for an APK archive: Robolectric reads its package, version and
 * minSdk but not its signature, so the signer is read from the file's own v1 (JAR) signature.
 * Runs where a test or the start names it in @Config(shadows).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            Host.jarSigners(File(archiveFilePath)).takeIf { it.isNotEmpty() }?.let { signingInfo = Host.signingInfo(it) }
        }
}
