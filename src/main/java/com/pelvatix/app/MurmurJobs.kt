/*
 * Runs a persistent, single-worker job queue for session work: transcription, speaker
 * identification, compression, audio import, voice learning and in-memory custom jobs. Enqueue
 * calls add a task under the lock, save the queue to JSON and notify the UI, then call kick, which
 * asks for the foreground service only when nothing else is using the runtime. The service calls
 * execute, which loops on one background thread under a wake lock and hands each task to runTask.
 * While a task runs, activeId names it, and work code calls checkCancelled, progress and stage,
 * which all act on that task. Pause and cancel change a task's status, and checkCancelled turns
 * that status into an exception.
 */
package com.pelvatix.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every mutable field below is read and written only inside synchronized(lock). Emits and service
 * starts happen after the lock is released.
 */
object MurmurJobs {
    private val lock = Any()
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var queue = ProcessingQueue()
    private var initialized = false
    private var workerRunning = false
    private var serviceRequested = false
    private var activeId: String? = null
    private var lastProgressWrite = 0L
    private var libraryRevision = 0L
    private var lastSession: String? = null
    /**
     * Work lambdas for custom tasks, keyed by task id, are held only in memory and are removed
     * when the task starts.
     */
    private val custom = linkedMapOf<String, () -> String>()
    private var lastEmit = 0L
    private val file get() = File(MurmurLibrary.context.filesDir, "processing-queue-v1.json")

    fun initialize() {
        synchronized(lock) {
            if (initialized) return
            val value = MurmurLibrary.readJson(file).optJSONArray("tasks") ?: JSONArray()
            // Android's optString returns the text "null" for a JSON null, so that text is treated
            // as absent, like a blank value. A progress stored as explicit null stays null, not
            // 0.0.
            queue = ProcessingQueue(List(value.length()) { index -> value.getJSONObject(index).run { ProcessingTask(getString("id"), getString("kind"), optString("sessionId").takeIf { !it.isNullOrBlank() && it != "null" }, getString("label"), (jsonValue(optJSONObject("arguments")) as? Map<String, Any?>) ?: emptyMap(), optString("status", "queued"), optString("stage", "waiting"), if (isNull("progress")) null else optDouble("progress", 0.0), optString("error").takeIf { it.isNotBlank() && it != "null" }, getLong("createdAtMs")) } }.toMutableList())
            queue.recover()
            initialized = true
            // Saving right away writes back the recovered statuses and applies the pruning in
            // persist.
            persist()
        }
    }

    /**
     * Callers must hold lock.
     */
    private fun persist() {
        // Only the 100 most recent finished tasks are kept.
        val keep = queue.tasks.filter { !it.unfinished }.takeLast(100).map { it.id }.toSet()
        queue.tasks.removeAll { !it.unfinished && it.id !in keep }
        MurmurLibrary.writeJson(file, JSONObject().put("schema", "murmur2-queue/v1").put("tasks", JSONArray(queue.snapshot())))
    }

    fun snapshot(): Map<String, Any?> = synchronized(lock) {
        val active = activeId?.let { id -> queue.tasks.firstOrNull { it.id == id } }
        // featureBusy and featureStatus describe only the task that is running now. queuePending
        // counts tasks still waiting.
        mapOf("jobs" to queue.snapshot(), "libraryRevision" to libraryRevision, "featureBusy" to (active != null), "featureStatus" to active?.label, "featureProgress" to active?.progress, "featureSessionId" to lastSession, "queuePending" to queue.tasks.count { it.status == "queued" }, "queuePaused" to queue.tasks.count { it.status == "paused" || it.status == "pausing" })
    }

    /**
     * The revision counter lets observers notice library changes. The emit happens outside the
     * lock.
     */
    fun libraryChanged() { synchronized(lock) { libraryRevision++ }; VoiMemRuntime.emit() }
    fun hasUnfinished(sessionId: String) = synchronized(lock) { queue.tasks.any { it.sessionId == sessionId && it.unfinished } }
    private fun currentMap(): Map<String, Any?> = UiPreferences.read() + mapOf("modelId" to AsrModels.selectedId())

    fun enqueueOperation(kind: String, sessionId: String): Map<String, Any?> {
        // The kind is checked before anything is created or stored.
        require(kind in setOf("transcribe", "identify", "compress")); SavedComparisons.store.session(sessionId)
        // The UI preferences and model id are captured now, so later settings changes do not alter
        // a task that is already queued.
        val task = ProcessingTask(UUID.randomUUID().toString(), kind, sessionId, when (kind) { "identify" -> "Rozlišujem hlasy…"; "compress" -> "Komprimujem zvuk…"; else -> "Pripravujem prepis…" }, currentMap())
        synchronized(lock) { queue.add(task); persist() }
        VoiMemRuntime.emit(); kick(); return task.map()
    }

    fun enqueue(label: String, work: () -> String): Map<String, Any?> {
        val task = ProcessingTask(UUID.randomUUID().toString(), "custom", null, label, currentMap())
        synchronized(lock) { queue.add(task); custom[task.id] = work; persist() }
        VoiMemRuntime.emit(); kick(); return task.map()
    }

    fun enqueueLearning(profileId: String, session: String) {
        synchronized(lock) {
            // A learning task is skipped only if a queued one already exists for the same profile.
            // A running or paused one does not block a new one.
            if (queue.tasks.any { it.kind == "learn" && it.arguments["profileId"] == profileId && it.status == "queued" }) return
            queue.add(ProcessingTask(UUID.randomUUID().toString(), "learn", session, "Učím hlas z potvrdených replík…", mapOf("profileId" to profileId)))
            persist()
        }
        VoiMemRuntime.emit(); kick()
    }

    fun import(uri: Uri, name: String) = importFiles(listOf(uri to name)).first()
    fun importFiles(files: List<Pair<Uri, String>>): List<Map<String, Any?>> {
        // Between 1 and 100 files are accepted per call.
        require(files.isNotEmpty() && files.size <= 100) { "Vyber najviac 100 súborov naraz." }
        // One settings snapshot is shared by the whole batch.
        val arguments = currentMap()
        val tasks = files.map { (uri, name) ->
        val id = UUID.randomUUID().toString()
        val folder = MurmurLibrary.folder(id).also { it.mkdirs() }
        // A placeholder report with zero seconds and empty words lets the session appear in the
        // library before any audio is decoded.
        MurmurLibrary.writeJson(File(folder, "report.json"), JSONObject().put("sessionId", id).put("inputMode", "import").put("seconds", 0.0).put("createdAtMs", System.currentTimeMillis()).put("words", JSONArray()).put("names", JSONObject()).put("speakerIntervals", JSONArray()))
        RecordingContext.imported(id, name); RecordingEdits.register(id); RecordingEdits.title(id, name.take(100).ifBlank { "Importovaná nahrávka" })
        // The task gets its own id. The session id is stored as the task's sessionId and names the
        // session folder.
        ProcessingTask(UUID.randomUUID().toString(), "import", id, "Importujem zvuk…", arguments + mapOf("uri" to uri.toString()))
        }
        // The revision is bumped because new sessions now exist in the library.
        synchronized(lock) { tasks.forEach(queue::add); libraryRevision++; persist() }; VoiMemRuntime.emit(); kick()
        return tasks.map { it.map() }
    }

    fun kick() {
        synchronized(lock) {
            // serviceRequested stops a second service start between this request and execute
            // clearing the flag.
            if (!initialized || workerRunning || serviceRequested || queue.tasks.none { it.status == "queued" }) return
            // Nothing starts while the runtime is not ready, is busy, comparing or recording, or
            // while a model operation is running.
            if (!VoiMemRuntime.ready || VoiMemRuntime.busy || VoiMemRuntime.comparing || VoiMemRuntime.recording || AsrModels.operating()) return
            serviceRequested = true
        }
        // If the service cannot start, every queued task becomes paused with the error message.
        // This keeps later kicks from retrying until the user resumes.
        try { MurmurLibrary.context.startForegroundService(Intent(MurmurLibrary.context, MurmurProcessingService::class.java)) } catch (error: Exception) { synchronized(lock) { serviceRequested = false; queue.tasks.filter { it.status == "queued" }.forEach { it.status = "paused"; it.error = error.message }; persist() }; VoiMemRuntime.emit() }
    }

    fun pause(id: String) { synchronized(lock) { queue.pause(id); persist() }; VoiMemRuntime.emit() }
    fun resume(id: String) { synchronized(lock) { queue.resume(id); persist() }; VoiMemRuntime.emit(); kick() }
    fun cancel(id: String? = null) { synchronized(lock) { (id ?: activeId)?.let(queue::cancel); persist() }; VoiMemRuntime.emit() }
    /**
     * Work code calls this between steps. Throwing here is what actually stops a task marked
     * cancelling or pausing.
     */
    fun checkCancelled() { synchronized(lock) { val task = activeId?.let(queue::get) ?: return; if (task.status == "cancelling") throw CancellationException(); if (task.status == "pausing") throw ProcessingPaused() } }

    fun progress(message: String, fraction: Double?) {
        // The queue is saved at most once per second. UI emits are limited to one per 180 ms,
        // except a fraction of exactly 1.0 always emits. Calls at 0 ms, 100 ms and 200 ms after an
        // emit lead to emits at 200 ms only. A throttled call returns before the emit below.
        synchronized(lock) { val task = queue.get(activeId ?: return) ?: return; task.progress = fraction?.coerceIn(0.0, 1.0); val now = SystemClock.elapsedRealtime(); if (now - lastProgressWrite > 1_000) { persist(); lastProgressWrite = now }; if (now - lastEmit > 180 || fraction == 1.0) lastEmit = now else return }
        VoiMemRuntime.emit()
    }

    /**
     * The default fraction resets the bar to 0.0. Passing null clears the progress.
     */
    fun stage(stage: String, fraction: Double? = 0.0) { synchronized(lock) { activeId?.let(queue::get)?.also { it.stage = stage; it.progress = fraction }; persist() }; VoiMemRuntime.emit() }
    /**
     * Outside a running task, this falls back to the current settings.
     */
    fun currentArguments(): Map<String, Any?> = synchronized(lock) { activeId?.let(queue::get)?.arguments ?: currentMap() }
    fun checkpointFile(session: String) = File(MurmurLibrary.folder(session), "processing-checkpoint-v1.json")

    fun execute(done: () -> Unit) {
        // The flag is cleared first, so kick can request the service again after this worker ends.
        synchronized(lock) { serviceRequested = false; if (workerRunning) return; workerRunning = true }
        executor.execute {
            val wake = MurmurLibrary.context.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "murmur2:processing")
            // The wake lock times out after six hours even if release is never reached.
            wake.acquire(6 * 60 * 60 * 1000L)
            try {
                while (true) {
                    val reserved = synchronized(lock) { queue.tasks.any { it.status == "queued" } }
                    // If no task is queued, or reserving the runtime throws, the loop ends.
                    if (!reserved || runCatching { VoiMemRuntime.reserveComparison() }.isFailure) break
                    val task = synchronized(lock) { queue.next()?.also { activeId = it.id; persist() } }
                    // No task will run, so the reservation taken above is given back here. runTask
                    // releases it in every other case.
                    if (task == null) { VoiMemRuntime.releaseComparison(); break }
                    VoiMemRuntime.emit(); runTask(task)
                }
            } finally { if (wake.isHeld) wake.release(); main.post { synchronized(lock) { workerRunning = false; done() }; VoiMemRuntime.emit(); kick() } }
        }
    }

    private fun runTask(task: ProcessingTask) {
        var sessionId: String? = null
        try {
            when (task.kind) {
                "transcribe" -> { sessionId = task.sessionId!!; transcribe(sessionId) }
                "import" -> { sessionId = task.sessionId!!; importAudio(task) }
                "compress" -> { sessionId = task.sessionId!!; stage("compress", null); RecordingAudio.compress(sessionId, ::checkCancelled, { progress("Komprimujem zvuk…", it) }) }
                "identify" -> { sessionId = task.sessionId!!; stage("speakers"); identify(sessionId) }
                "learn" -> { stage("speakers"); val profile = VoiceProfiles.list().first { it["id"] == task.arguments["profileId"] }; relearn(profile); sessionId = task.sessionId }
                else -> { sessionId = synchronized(lock) { custom.remove(task.id) }!!.invoke() }
            }
            // A task whose cancellation arrived after its work finished is recorded as cancelled,
            // not completed.
            synchronized(lock) { queue.finish(task.id, if (task.status == "cancelling") "cancelled" else "completed"); lastSession = sessionId; libraryRevision++; persist() }
        } catch (_: ProcessingPaused) {
            synchronized(lock) { queue.finish(task.id, "paused"); persist() }
        } catch (_: CancellationException) {
            synchronized(lock) { queue.finish(task.id, "cancelled"); persist() }
        } catch (error: Exception) {
            Log.e("Murmur2", "Queue job ${task.kind} failed", error)
            synchronized(lock) { queue.finish(task.id, "failed", error.message ?: error.javaClass.simpleName); persist() }
        } finally {
            // This always runs. It clears the active task and releases the reservation from the
            // execute loop, so the next task or the recorder can use the runtime.
            synchronized(lock) { activeId = null; libraryRevision++ }; RecordingAudio.scheduleCleanup(); VoiMemRuntime.releaseComparison(); VoiMemRuntime.emit()
        }
    }

    private fun importAudio(task: ProcessingTask) {
        // Import is resumable: report flags show which steps are already done, so a resumed task
        // skips them.
        val id = task.sessionId!!; val folder = MurmurLibrary.folder(id); val audio = File(folder, "audio.wav"); val report = File(folder, "report.json"); val previous = MurmurLibrary.readJson(report)
        if (!previous.optBoolean("importComplete")) {
            stage("import", 0.0); val partial = File(folder, "import.wav.part")
            try {
                // Audio is decoded into a .part file and renamed only after a final cancel check,
                // so audio.wav never holds a partial decode. Seconds skip a 44-byte header at
                // 32,000 bytes per second, so 320,044 bytes gives 10.0 s.
                MurmurAudio.decode(MurmurLibrary.context, Uri.parse(task.arguments["uri"] as String), partial, ::checkCancelled) { progress("Importujem zvuk…", it) }; checkCancelled(); if (!partial.renameTo(audio)) error("Import sa nepodarilo uložiť."); MurmurLibrary.writeJson(File(folder, "report.json"), previous.put("seconds", (audio.length() - 44).toDouble() / 32_000.0).put("importComplete", true)); libraryChanged()
            } finally { partial.delete() }
        }
        checkCancelled()
        // Automatic transcription runs only if it was requested and is not already complete.
        // Otherwise the task moves to the compress stage, and compression runs only when
        // autoCompress is set.
        if (task.arguments["autoTranscribe"] == true && !previous.optBoolean("transcriptionComplete")) transcribe(id) else { stage("compress", null); if (task.arguments["autoCompress"] == true) RecordingAudio.automatic(id, ::checkCancelled) { progress("Komprimujem zvuk…", it) } }
    }

    /**
     * These delegate the real work, which runs on the worker thread under the active task.
     */
    fun transcribe(id: String) { MurmurWork.transcribe(id) }
    fun identify(id: String) { MurmurWork.identify(id) }
    fun relearn(profile: Map<String, Any?>): String? = MurmurWork.relearn(profile)

    /**
     * Queued tasks become paused directly. The running task goes through queue.pause, so its own
     * work can stop at the next checkCancelled.
     */
    fun suspendForSystemTimeout() { synchronized(lock) { queue.tasks.filter { it.status == "queued" }.forEach { it.status = "paused" }; activeId?.let(queue::pause); persist() }; VoiMemRuntime.emit() }
}
