/*
 * Hosts the Flutter UI and wires up its platform channels. When the engine is configured, the
 * runtime is initialized first and then the update channel and the app channel are attached; when
 * the engine is cleaned up, both are closed and dropped. The app channel takes each method call
 * from Dart and runs it on one background thread through a single dispatch table. It posts the
 * answer back on the main looper, so calls are handled one at a time in arrival order. Its event
 * channel keeps at most one listener registered with the runtime, replacing it on each listen and
 * removing it on cancel or close.
 */
package com.pelvatix.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private var updates: AppUpdateChannel? = null
    private var app: VoiMemChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The runtime is initialized before either channel exists, so no method call or stream
        // listen from Dart can reach it before it is ready.
        VoiMemRuntime.initialize(this)
        updates = AppUpdateChannel(this, flutterEngine)
        app = VoiMemChannel(flutterEngine)
    }

    /**
     * Closing unregisters both channels' handlers and runtime listener, and the fields are nulled
     * so a later configure builds fresh channels.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        updates?.close(); updates = null
        app?.close(); app = null
    }
}

/**
 * The app channel "murmur2/voimem": one method per public call the UI needs, run on a background
 * executor and answered on the main thread; "murmur2/voimem-state" streams the runtime's state.
 */
class VoiMemChannel(engine: FlutterEngine) {
    private val messenger = engine.dartExecutor.binaryMessenger
    private val channel = MethodChannel(messenger, "murmur2/voimem")
    private val events = EventChannel(messenger, "murmur2/voimem-state")
    /**
     * One thread serves every call, so calls run strictly in arrival order and a long call delays
     * the ones queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Flutter results must be answered on the main thread, so every reply, success or error, is
     * posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The runtime listener currently feeding the event sink, kept so it can be removed on cancel,
     * on a repeated listen or on close.
     */
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    init {
        channel.setMethodCallHandler { call, result ->
            executor.execute {
                try {
                    val value = handle(call)
                    // Unknown marks a method name with no branch, which is told apart from null, a
                    // valid success value that handle also produces for methods returning Unit.
                    main.post { if (value === Unknown) result.notImplemented() else result.success(value) }
                } catch (error: Exception) {
                    // Any exception becomes a VOIMEM_FAILED error, including a required argument
                    // that is missing and trips a !! in the helpers below; the message falls back
                    // to the exception's class name when it has none.
                    main.post { result.error("VOIMEM_FAILED", error.message ?: error.javaClass.simpleName, null) }
                }
            }
        }
        events.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // A second listen without a cancel would otherwise leave the old sink registered
                // and still receiving states.
                listener?.let(VoiMemRuntime.listeners::remove)
                listener = { state: Map<String, Any?> -> events.success(state) }.also { VoiMemRuntime.listeners += it }
                // Asks the runtime to emit at once, so the new listener need not wait for the next
                // change to get a state.
                VoiMemRuntime.emit()
            }

            override fun onCancel(arguments: Any?) {
                listener?.let(VoiMemRuntime.listeners::remove); listener = null
            }
        })
    }

    /**
     * Sentinel returned by handle for method names it has no branch for.
     */
    private object Unknown

    /**
     * Required string argument: a missing or null key throws, and the call handler reports that as
     * VOIMEM_FAILED.
     */
    private fun MethodCall.string(key: String) = argument<String>(key)!!
    /**
     * The int and double helpers return null for an absent key, so callers add !! only where the
     * value is required; any Number is accepted, so 3.0 sent from Dart becomes 3.
     */
    private fun MethodCall.int(key: String) = argument<Number>(key)?.toInt()
    private fun MethodCall.double(key: String) = argument<Number>(key)?.toDouble()
    /**
     * A missing list throws, and any element that is not a Number throws ClassCastException,
     * failing the whole call.
     */
    private fun MethodCall.longs(key: String) = argument<List<*>>(key)!!.map { (it as Number).toLong() }
    private fun MethodCall.strings(key: String) = argument<List<*>>(key)!!.map { it as String }
    @Suppress("UNCHECKED_CAST")
    private fun MethodCall.map(key: String) = argument<Map<String, Any?>>(key)!!

    /**
     * Maps each method name to exactly one call; the trailing let turns Unit from methods that
     * return nothing into null, so the result can be sent back over the channel.
     */
    private fun handle(call: MethodCall): Any? = when (call.method) {
        "snapshot" -> VoiMemRuntime.snapshot()
        "startMicrophone" -> VoiMemRuntime.startMicrophone(call.int("windowSeconds")!!) {}
        "togglePause" -> VoiMemRuntime.togglePause()
        "stop" -> VoiMemRuntime.stop()
        "renameSpeaker" -> VoiMemRuntime.renameSpeaker(call.int("id")!!, call.string("name"))
        "markRendered" -> VoiMemRuntime.markRendered(call.string("id"), call.argument<Number>("revision")!!.toLong(), call.longs("visibleIds").toSet())
        "selectModel" -> VoiMemRuntime.selectModel(call.string("id"))
        "downloadModel" -> VoiMemRuntime.downloadModel(call.string("id"))
        "downloadRequiredModels" -> VoiMemRuntime.downloadRequiredModels()
        "pauseModelDownload" -> VoiMemRuntime.pauseModelDownload()
        "deleteModel" -> VoiMemRuntime.deleteModel(call.string("id"))
        "addModelSource" -> VoiMemRuntime.addModelSource(call.string("url"))
        "list" -> MurmurLibrary.list(call.argument<String>("query") ?: "")
        "read" -> MurmurLibrary.read(call.string("id"))
        "metadata" -> MurmurLibrary.metadata(call.string("id"), call.map("updates"))
        "trash" -> MurmurLibrary.trash(call.string("id"))
        "detail" -> SavedComparisons.store.detail(call.string("id"))
        "comparisonText" -> SavedComparisons.store.text(call.string("id"), call.string("run"))
        "text" -> RecordingEdits.text(call.string("id"), call.longs("ids"), call.string("replacement"))
        "deleteLines" -> RecordingEdits.deleteLines(call.string("id"), call.longs("ids"))
        "speaker" -> RecordingEdits.speaker(call.string("id"), call.longs("ids"), call.int("target"), call.argument("name"), call.int("allFromSpeaker"))
        "rename" -> RecordingEdits.rename(call.string("id"), call.int("speaker")!!, call.string("name"))
        "title" -> RecordingEdits.title(call.string("id"), call.string("title"))
        "undo" -> RecordingEdits.undo(call.string("id"), call.string("target"))
        "enqueueOperation" -> MurmurJobs.enqueueOperation(call.string("kind"), call.string("sessionId"))
        "importFiles" -> MurmurJobs.importFiles(call.argument<List<Map<String, String>>>("files")!!.map { Uri.parse(it["uri"]) to it["name"]!! })
        "pauseJob" -> MurmurJobs.pause(call.string("id"))
        "resumeJob" -> MurmurJobs.resume(call.string("id"))
        "cancelJob" -> MurmurJobs.cancel(call.string("id"))
        "trim" -> call.string("id").let { id -> val start = call.double("start")!!; val end = call.double("end")!!
            // The id, start and end are read outside the job lambda, so a missing argument fails
            // this call directly and the job only captures values that are already parsed.
            MurmurJobs.enqueue("Vyrezávam úsek…") { MurmurAudio.trim(id, start, end) } }
        "removeSilence" -> call.string("id").let { id -> MurmurJobs.enqueue("Odstraňujem ticho…") { MurmurAudio.removeSilence(id) } }
        "translate" -> call.string("id").let { id -> val source = call.string("source"); val target = call.string("target")
            // translate's own return value is discarded, and the job yields the session id
            // instead.
            MurmurJobs.enqueue("Prekladám…") { MurmurTranslation.translate(id, source, target); id } }
        "play" -> MurmurPlayback.play(call.string("id"), call.double("start")!!, call.double("end"))
        "pausePlayback" -> MurmurPlayback.pause()
        "stopPlayback" -> MurmurPlayback.stop()
        "seek" -> MurmurPlayback.seek(call.double("seconds")!!)
        "speed" -> MurmurPlayback.speed(call.double("value")!!)
        "playbackStatus" -> MurmurPlayback.status()
        "profiles" -> VoiceProfiles.list()
        "assignVoice" -> VoiceProfiles.assign(call.string("session"), call.longs("ids"), call.map("selection"), call.int("allFrom"))
        "clearVoice" -> VoiceProfiles.clearSelection(call.string("session"), call.longs("ids"), call.int("allFrom"))
        "voiceCandidates" -> VoiceProfiles.candidates(call.string("session"), call.int("speaker")!!)
        "bindProfile" -> VoiceProfiles.bind(call.string("id"), call.map("selection"))
        "renameProfile" -> VoiceProfiles.rename(call.string("id"), call.string("name"))
        "removeProfile" -> VoiceProfiles.remove(call.string("id"))
        "mergeProfiles" -> VoiceProfiles.merge(call.string("from"), call.string("into"))
        "syncNames" -> VoiceProfiles.syncNames(call.string("session"))
        "searchContacts" -> ContactDirectory.search(call.string("query"))
        "contact" -> ContactDirectory.get(call.string("key"))
        "contextStatus" -> RecordingContext.status()
        "preferences" -> UiPreferences.read()
        "savePreferences" -> UiPreferences.save(call.map("values"))
        "compareModels" -> SavedComparisons.enqueue(call.string("id"), call.strings("models"), null)
        "cancelComparison" -> SavedComparisons.cancel()
        "segment" -> SegmentComparisons.read(call.string("id"), call.longs("ids"))
        "startSegment" -> SegmentComparisons.start(call.string("id"), call.longs("ids"), call.string("token"), call.strings("models"))
        "applySegment" -> SegmentComparisons.apply(call.string("id"), call.string("run"))
        else -> Unknown
    }.let { if (it == Unit) null else it }

    /**
     * Unregisters both handlers and the runtime listener, then shuts the executor down, which
     * still lets calls already queued run to completion.
     */
    fun close() {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        listener?.let(VoiMemRuntime.listeners::remove); listener = null
        executor.shutdown()
    }
}
