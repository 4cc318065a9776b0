/*
 * Runs a comparison job over a saved recording or one segment of it. enqueue validates the session
 * and the models, records a single job under the object's lock and starts a foreground service.
 * The service then calls execute, which runs the job on one worker thread while the runtime's
 * comparison reservation is held. run decodes the selected span window by window with each model
 * in turn and merges the parts into a transcript. It saves a whole-recording result to the store
 * or a segment result to SegmentComparisons. Job state lives in one mutable map that is persisted
 * and emitted after each update, and cancel only sets a flag the worker checks between models and
 * windows.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import android.content.Context
import android.content.Intent
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** One window of a saved recording, in samples at 16 kHz. */
data class SavedAsrWindow(val start: Long, val end: Long)

/**
 * Runs other models over a saved recording, or over one segment of it, as a job that
 * ComparisonService keeps alive, and saves one result per model.
 */
object SavedComparisons {
    /**
     * Assigned in initialize; reading it before then throws, as with any lateinit property.
     */
    lateinit var store: SavedRecordings
        private set
    private lateinit var context: Context
    private lateinit var emit: () -> Unit
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "voimem-comparison") }
    private val cancelled = AtomicBoolean(false)
    private var job: MutableMap<String, Any?>? = null
    /**
     * Volatile because the worker thread clears it while other threads read it without taking the
     * lock.
     */
    @Volatile var running = false
        private set

    fun initialize(context: Context, emit: () -> Unit) {
        this.context = context.applicationContext
        this.emit = emit
        store = SavedRecordings(this.context.filesDir)
    }

    fun recover() = store.recoverInterruptedJobs()

    @Synchronized
    fun snapshot(): Map<String, Any?> = mapOf("comparisonRunning" to running, "comparisonJob" to job?.toMap())

    private fun update(values: Map<String, Any?>) {
        // Merges the values into the current job and persists a copy under the lock; with no job,
        // the return exits update without persisting or emitting, and emit otherwise runs outside
        // the lock.
        synchronized(this) { store.job(job?.apply { putAll(values) }?.toMap() ?: return) }
        emit()
    }

    fun enqueue(id: String, models: List<String>, selection: Map<String, Any?>?): String {
        store.session(id)
        models.map(AsrModels::get).forEach {
            // Every model must be an installed whisper-ggml model; a single missing model rejects
            // the whole request.
            require(it.format == "whisper-ggml" && AsrModels.installed(it)) { "Model ${it.name} nie je v telefóne." }
        }
        val jobId = UUID.randomUUID().toString()
        synchronized(this) {
            // Allows only one job at a time, and none while the runtime is busy, recording or
            // comparing; the check and the new job share one lock, so two enqueues cannot both
            // pass.
            check(!running && !VoiMemRuntime.busy && !VoiMemRuntime.recording && !VoiMemRuntime.comparing) {
                "Najprv dokonči záznam alebo iný prepis."
            }
            job = mutableMapOf("id" to jobId, "sessionId" to id, "createdAtMs" to System.currentTimeMillis(),
                "status" to "queued", "models" to models, "progress" to 0.0,
                "scope" to if (selection == null) "recording" else "segment", "segment" to selection)
            // The job is persisted as queued before the service is started.
            store.job(job!!.toMap())
            cancelled.set(false)
            running = true
        }
        try {
            // If the service cannot start, the job is marked failed and running is cleared before
            // the error is rethrown, so a later enqueue is not blocked.
            context.startForegroundService(Intent(context, ComparisonService::class.java))
        } catch (error: Exception) {
            failToStart(error.message ?: "Službu prepisu sa nepodarilo spustiť.")
            throw error
        }
        emit()
        return jobId
    }

    fun cancel() {
        // Only sets the flag; the worker notices it at its next checkCancelled, so a window
        // already being decoded finishes first.
        cancelled.set(true)
        if (running) update(mapOf("status" to "cancelling"))
    }

    fun failToStart(message: String) {
        update(mapOf("status" to "failed", "message" to message))
        running = false
        emit()
    }

    fun execute(done: () -> Unit) {
        val current = synchronized(this) { job?.toMap() }
        // With no job, or a job that is no longer running, the service is told it is done at once.
        if (current == null || !running) return done()
        worker.execute {
            try {
                // The reservation is taken on the worker and released in finally, so a run that
                // fails or is cancelled does not leave it held.
                VoiMemRuntime.reserveComparison()
                try {
                    run(current)
                } finally {
                    VoiMemRuntime.releaseComparison()
                }
                update(mapOf("status" to "complete", "progress" to 1.0))
            } catch (_: CancellationException) {
                update(mapOf("status" to "cancelled"))
            } catch (error: Exception) {
                update(mapOf("status" to "failed", "message" to (error.message ?: error.javaClass.simpleName)))
            } finally {
                // Cleared in every outcome, after the final status update, and then the service is
                // released through done.
                running = false
                emit()
                done()
            }
        }
    }

    /**
     * Thrown as CancellationException, so execute reports the job as cancelled rather than failed.
     */
    private fun checkCancelled() { if (cancelled.get()) throw CancellationException() }

    private fun run(current: Map<String, Any?>) {
        update(mapOf("status" to "running"))
        val id = current["sessionId"] as String
        val selection = current["segment"] as Map<*, *>?
        val source = store.audio(id)
        // The SHA-256 of the source audio is stored with every result this run saves.
        val sha256 = store.sha256(source, cancelled)
        val models = current["models"] as List<*>
        SavedPcmWav(source).use { wav ->
            val first = (selection?.get("firstSample") as Number?)?.toLong() ?: 0L
            val last = minOf(wav.sampleCount, (selection?.get("lastSample") as Number?)?.toLong() ?: wav.sampleCount)
            // Windows are offsets relative to first, so first is added when reading, and the
            // transcript's times are measured from the start of the span.
            val windows = savedAsrWindows(last - first)
            models.forEachIndexed { modelIndex, modelId ->
                checkCancelled()
                // Each model gets a fresh Inference, which is closed in finally even when decoding
                // fails or is cancelled.
                val inference = Inference(context)
                val model = AsrModels.get(modelId as String)
                val transcript = StreamingTranscript()
                try {
                    inference.selectModel(model, remember = false)
                    windows.forEachIndexed { index, window ->
                        checkCancelled()
                        val parts = inference.decode(wav.read(first + window.start, first + window.end), 4)
                        transcript.merge(window.start / RATE.toDouble(), window.end / RATE.toDouble(), parts, 2.0, 0L, false)
                        // Progress spans all models: with 2 models and 4 windows, the second
                        // window of the first model gives (0 + 2/4) / 2 = 0.25.
                        update(mapOf("progress" to (modelIndex + (index + 1.0) / windows.size) / models.size))
                    }
                } finally {
                    inference.close()
                }
                transcript.finish()
                val text = joinWords(transcript.snapshot().map { it.text })
                val run = UUID.randomUUID().toString()
                val result = mapOf("id" to run, "jobId" to current["id"], "sessionId" to id, "modelId" to model.id,
                    "modelName" to model.name, "sourceSha256" to sha256, "text" to text, "status" to "complete",
                    "createdAtMs" to System.currentTimeMillis())
                // Checked again so that a cancel arriving during the last window saves no result.
                checkCancelled()
                // Whole-recording runs go to the store together with the file's length in seconds.
                // Segment runs require every value to be non-null and add the selection's token
                // and word ids.
                if (selection == null) store.saveResult(id, run, result + ("seconds" to wav.seconds))
                else SegmentComparisons.save(id, run, result.mapValues { it.value!! } + mapOf(
                    "schema" to "voimem-segment-asr/v1", "selectionToken" to selection["token"]!!,
                    "wordIds" to selection["wordIds"]!!))
            }
        }
    }
}
