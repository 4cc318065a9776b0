/*
 * Runs the on-device recording pipeline as one shared runtime: it loads the speech model, records
 * or replays 16 kHz mono audio into a WAV file, and turns that audio into a live transcript with
 * speaker labels. Audio enters through append, which writes PCM to disk and releases overlapping
 * windows. Two latest-window workers take those windows; processAsr and processDiar read the audio
 * back from the file and merge text and speaker intervals into the shared StreamingTranscript.
 * Session fields are mostly guarded by `lock`, and emit sends snapshot() results to listeners on
 * the main thread, at most once per 60 ms. finishInput drains the workers, finalizes the WAV
 * header and writes report.json, which restoreLastCompletedSession reads back on the next start.
 */
package com.pelvatix.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import org.json.JSONObject

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.sqrt

object VoiMemRuntime {
    private lateinit var context: Context
    /**
     * Monitor taken by the caller thread, the control executor, both window workers and the
     * microphone thread before they touch the session fields below.
     */
    private val lock = Object()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps startup restoration, model loading and model switching in order, so
     * none of them overlap another.
     */
    private val control = Executors.newSingleThreadExecutor()
    /**
     * True while a delayed snapshot post is queued; emit's compareAndSet drops further requests
     * until that post runs.
     */
    private val emitPending = AtomicBoolean(false)
    private lateinit var engine: Inference
    private var initialized = false
    /**
     * Set while an engine is loading or switching. It blocks new sessions, comparisons, downloads
     * and a second prepareModelsIfAvailable.
     */
    @Volatile private var modelChanging = false

    /**
     * Every sample index below becomes seconds by dividing by this, e.g. 64_000 samples = 4 s.
     */
    const val RATE = 16_000
    @Volatile var ready = false
        private set
    @Volatile var busy = false
        private set
    @Volatile var recording = false
        private set
    @Volatile var paused = false
        private set
    @Volatile var comparing = false
        private set

    private val transcript = StreamingTranscript()
    private val voices = VoiceBank()
    private var folder: File? = null
    private var audioFile: File? = null
    private var writer: RandomAccessFile? = null
    private var recorder: AudioRecord? = null
    private var sampleCount = 0L
    /**
     * Furthest ASR window end already decoded; snapshot reports it as processedSeconds.
     */
    private var processedSample = 0L
    private var lastAsrEnd = 0L
    /**
     * Sample position at which append releases the next ASR window; lastAsrEnd holds the end of
     * the last one released.
     */
    private var nextAsr = 0L
    private var lastDiarEnd = 0L
    /**
     * Next diarization release point; 64_000 samples is the first 4 s boundary, the same value
     * beginSession sets as RATE * 4.
     */
    private var nextDiar = 64_000L
    private var status = "Pripravujem modely…"
    private var failure: String? = null
    private var sessionId = ""
    private var inputMode = "none"
    private var sessionModel = emptyMap<String, Any?>()
    private var asrWindowSeconds = 4
    private var autoTranscribe = true
    private var autoSpeakers = true
    private var lastComputeMs = 0L
    private var suspectAsrWindows = 0
    /**
     * elapsedRealtime at session start. now() and every capture anchor are measured from it.
     */
    private var originMs = 0L
    private var firstTextPublishedMs: Long? = null
    /**
     * One entry per appended block, in append order, so the ends only grow; clockAt
     * binary-searches on that order.
     */
    private val anchors = ArrayList<CaptureAnchor>()
    private val asrEvents = ArrayList<Map<String, Any?>>()
    private val diarEvents = ArrayList<Map<String, Any?>>()
    private val frameEvents = ArrayList<Map<String, Any?>>()
    /**
     * Word ids sent in each snapshot revision, keeping the 24 newest. markRendered needs this to
     * know what a rendered frame actually held.
     */
    private val frameVersions = LinkedHashMap<Long, Set<Long>>()
    private var lastUiRevision = -1L
    private val names = LinkedHashMap<Int, String>()
    /**
     * Speaker ids whose names came from VoiceProfiles rather than renameSpeaker; processDiar
     * replaces only these on each pass.
     */
    private val automaticNameIds = LinkedHashSet<Int>()
    private var overlapSeconds = 1
    val listeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()
    /**
     * The error is reported through fail and then rethrown to the worker, whose error property
     * finishInput rethrows after draining.
     */
    private val asr = LatestWindowWorker<AudioWindow>("voimem-asr") { window ->
        try {
            processAsr(window)
        } catch (error: Throwable) {
            fail(error)
            throw error
        }
    }
    private val diar = LatestWindowWorker<AudioWindow>("voimem-voices") { window ->
        try {
            processDiar(window)
        } catch (error: Throwable) {
            fail(error)
            throw error
        }
    }

    /**
     * Only the first call does anything: the flag is set under the lock, so later or concurrent
     * calls return at once.
     */
    fun initialize(ctx: Context) {
        synchronized(lock) {
            if (initialized) return
            initialized = true
            context = ctx.applicationContext
        }
        RecordingEdits.initialize(context)
        UiPreferences.initialize(context)
        MurmurLibrary.initialize(context)
        MurmurJobs.initialize()
        RecordingAudio.clearCache(true)
        MurmurPlayback.initialize(context)
        // On each model-catalog change, listeners refresh, then the main thread retries engine
        // preparation and nudges queued jobs.
        AsrModels.initialize(context) {
            emit()
            main.post {
                prepareModelsIfAvailable()
                MurmurJobs.kick()
            }
        }
        SavedComparisons.initialize(context, ::emit)
        AsrModels.refreshServerCatalog()
        // Recovery and restore run off the caller's thread. A restore failure is reported, but
        // model preparation is still attempted afterwards.
        control.execute {
            try {
                SavedComparisons.recover()
                restoreLastCompletedSession()
            } catch (error: Throwable) {
                fail(error)
            }
            prepareModelsIfAvailable()
            emit()
        }
    }

    /**
     * Returns early when an engine is already ready, a change is running or AsrModels is busy. A
     * missing selection or missing files only changes the status; otherwise modelChanging is
     * claimed under the lock so only one load starts.
     */
    private fun prepareModelsIfAvailable() {
        synchronized(lock) {
            if (ready || modelChanging || AsrModels.operating()) return
            if (!AsrModels.hasSelection()) {
                status = "Najprv vyber model prepisu."
                emit()
                return
            }
            if (AsrModels.missingRequired().isNotEmpty()) {
                status = "Pred prvým prepisom stiahni modely do telefónu."
                emit()
                return
            }
            modelChanging = true
            failure = null
        }
        emit()
        control.execute {
            // A fresh engine is loaded before the old one is touched. The old engine is closed and
            // replaced only after load succeeds, so a failed load closes just the new instance.
            val nextEngine = Inference(context)
            try {
                nextEngine.load { message ->
                    synchronized(lock) { status = message }
                    emit()
                }
                synchronized(lock) {
                    if (::engine.isInitialized) engine.close()
                    engine = nextEngine
                    ready = true
                    status = "Pripravené · ${engine.activeModel.name}"
                }
            } catch (error: Throwable) {
                nextEngine.close()
                fail(error)
            } finally {
                synchronized(lock) { modelChanging = false }
                emit()
                main.post { MurmurJobs.kick() }
            }
        }
    }

    /**
     * Picks report.json files of 1 byte to 16 MiB under m0-sessions. It prefers the newest
     * microphone session and falls back to the newest of any mode. Any exception is logged and
     * dropped; if it comes after transcript.restore, the restored words stay while the session
     * fields stay unchanged.
     */
    private fun restoreLastCompletedSession() {
        val sessions = File(context.filesDir, "m0-sessions").listFiles() ?: return
        val candidates = sessions.map { File(it, "report.json") }
            .filter { it.isFile && it.length() in 1..16_777_216L }
            // Newest first; a file whose time can't be read reports 0 and sorts last.
            .sortedByDescending { it.lastModified() }
        val reportFile = candidates.firstOrNull {
            // A file that fails to parse counts as not a microphone session here, so it can only
            // be picked by the fallback.
            runCatching { JSONObject(it.readText()).optString("inputMode") == "microphone" }.getOrDefault(false)
        } ?: candidates.firstOrNull() ?: return
        try {
            val report = JSONObject(reportFile.readText())
            val wordArray = report.getJSONArray("words")
            val restoredWords = (0 until wordArray.length()).map { index ->
                val word = wordArray.getJSONObject(index)
                TranscriptWord(
                    word.getLong("id"), word.getDouble("start"), word.getDouble("end"),
                    word.getString("text"), true, word.getLong("publishedMs"), null,
                    word.optInt("speaker", -1), word.optBoolean("uncertain", true),
                    textNeedsReview = word.optBoolean("textNeedsReview", false))
            }
            val intervalArray = report.getJSONArray("speakerIntervals")
            val restoredIntervals = (0 until intervalArray.length()).map { index ->
                val interval = intervalArray.getJSONObject(index)
                VoiceInterval(interval.getDouble("start"), interval.getDouble("end"),
                    interval.getInt("speaker"), interval.optBoolean("uncertain", true))
            }
            transcript.restore(restoredWords, restoredIntervals)
            val eventArray = report.optJSONArray("asrEvents")
            // Suspect windows are recomputed from stored decoded text with the current
            // suspectAsrOutput rules; the count kept is the larger of this and the stored value.
            var flaggedWindows = 0
            if (eventArray != null) {
                for (index in 0 until eventArray.length()) {
                    val event = eventArray.getJSONObject(index)
                    val textNeedsReview = suspectAsrOutput(event.optString("decodedText"),
                        event.getDouble("end") - event.getDouble("start"))
                    if (textNeedsReview) {
                        flaggedWindows += 1
                        transcript.flagTextWindow(event.getDouble("start"), event.getDouble("end"))
                    }
                }
            }
            synchronized(lock) {
                folder = reportFile.parentFile
                sessionId = report.getString("sessionId")
                audioFile = runCatching { RecordingAudio.source(sessionId) }.getOrNull()
                // Session length is rebuilt from seconds, e.g. 12.5 s gives 200_000 samples, and
                // everything is marked processed.
                sampleCount = (report.getDouble("seconds") * RATE).toLong()
                processedSample = sampleCount
                sessionModel = listOf("asrModel", "asrModelName", "asrModelSha256", "quantization")
                    .associateWith { report.optString(it).ifBlank { null } }
                inputMode = report.getString("inputMode")
                lastComputeMs = report.optLong("lastComputeMs")
                suspectAsrWindows = maxOf(flaggedWindows, report.optInt("suspectAsrWindows"))
                val nameObject = report.optJSONObject("names")
                if (nameObject != null) {
                    val keys = nameObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Keys that are not integers are skipped silently.
                        key.toIntOrNull()?.let { names[it] = nameObject.getString(key) }
                    }
                }
                status = "Posledný ukončený záznam · uložený v telefóne"
            }
            // A failure to load manual edits does not abort the restore; it only replaces the
            // status message.
            val loadedEdits = runCatching { RecordingEdits.load(sessionId) }
            if (loadedEdits.isFailure) {
                synchronized(lock) {
                    status = "Pôvodný prepis je uložený; súbor ručných opráv treba skontrolovať."
                }
            }
        } catch (error: Exception) {
            Log.w("VoiMemM0", "Last completed session could not be opened", error)
        }
    }

    /**
     * Milliseconds since the session origin, on the same clock the capture anchors use.
     */
    private fun now() = SystemClock.elapsedRealtime() - originMs

    /**
     * Throws if any session, comparison, switch or model operation is active. With no engine ready
     * yet, it only stores the selection and tries to prepare it. Otherwise it switches the live
     * engine on the control thread.
     */
    fun selectModel(id: String) {
        synchronized(lock) {
            if (busy || recording || comparing || modelChanging || AsrModels.operating())
                throw IllegalStateException("Najprv ukonči záznam alebo sťahovanie.")
            val requested = AsrModels.get(id)
            require(requested.format == "whisper-ggml") { "Vyber model prepisu." }
            if (!ready) {
                AsrModels.select(requested)
                modelMessage = null
                prepareModelsIfAvailable()
                emit()
                return
            }
            require(AsrModels.installed(requested)) { "Najprv stiahni model." }
            modelChanging = true
            ready = false
            modelMessage = null
        }
        emit()
        control.execute {
            try {
                // Waits up to 5 s for each worker so the engine is not swapped mid-decode; a
                // timeout throws into the catch below.
                check(asr.awaitIdle(5_000) && diar.awaitIdle(5_000))
                engine.selectModel(AsrModels.get(id))
                synchronized(lock) {
                    modelMessage = "Predvolený model je uložený: ${engine.activeModel.name}."
                }
            } catch (error: Exception) {
                // Switch errors go to modelMessage, not failure, so they do not mark the recording
                // pipeline as failed.
                synchronized(lock) {
                    modelMessage = error.message ?: "Zmena modelu zlyhala."
                }
            } finally {
                synchronized(lock) {
                    // ready comes back true even after a failed switch, with the engine keeping
                    // whatever model it still holds.
                    ready = true
                    modelChanging = false
                }
                emit()
                main.post { MurmurJobs.kick() }
            }
        }
    }

    /**
     * Claims the runtime for a comparison; releaseComparison must follow, since every session and
     * model action refuses while this flag is set.
     */
    fun reserveComparison() {
        synchronized(lock) {
            if (!ready || busy || recording || comparing || modelChanging || AsrModels.operating())
                throw IllegalStateException("Najprv dokonči záznam, zmenu modelu alebo iný prepis.")
            comparing = true
        }
    }

    fun releaseComparison() {
        synchronized(lock) { comparing = false }
        emit()
        main.post { MurmurJobs.kick() }
    }

    /**
     * Refused while a session, comparison or switch is active; the AsrModels call is made while
     * holding the lock.
     */
    fun downloadModel(id: String) {
        synchronized(lock) {
            check(!(busy || recording || comparing || modelChanging))
            modelMessage = null
            AsrModels.download(id)
        }
    }

    fun downloadRequiredModels() {
        synchronized(lock) {
            check(!(busy || recording || comparing || modelChanging))
            modelMessage = null
            AsrModels.downloadRequired()
        }
    }

    fun pauseModelDownload() = AsrModels.pauseDownload()

    fun deleteModel(id: String) {
        synchronized(lock) {
            check(!(busy || recording || comparing || modelChanging))
            modelMessage = null
            // The active model id is passed only when an engine is ready, because engine may not
            // be initialized otherwise.
            AsrModels.delete(id, if (ready) engine.activeModel.id else "")
        }
    }

    fun addModelSource(url: String) {
        synchronized(lock) {
            check(!(busy || recording || comparing || modelChanging))
            modelMessage = null
            AsrModels.addSource(url)
        }
    }

    /**
     * Records the message, or the class name when there is none, and a status. It does not stop
     * recording or workers.
     */
    private fun fail(error: Throwable) {
        Log.e("VoiMemM0", "Local pipeline failure", error)
        synchronized(lock) {
            failure = error.message ?: error.javaClass.simpleName
            status = "Chyba · zvuk skontroluj v zázname"
        }
        emit()
    }

    /**
     * No-op without listeners. The first call schedules a snapshot 60 ms later, and calls until it
     * runs are dropped. The flag is cleared before snapshot() so changes made during delivery
     * schedule another post.
     */
    fun emit() {
        if (listeners.isEmpty() || !emitPending.compareAndSet(false, true)) return
        main.postDelayed({
            emitPending.set(false)
            val state = snapshot()
            listeners.forEach { it(state) }
        }, 60L)
    }

    /**
     * Builds the full UI state: raw session fields under the lock, then manual edits, model
     * availability, saved comparisons and job state. Later maps override earlier keys with the
     * same name.
     */
    fun snapshot(): Map<String, Any?> {
        val (revision, words) = transcript.versionedSnapshot()
        val state = synchronized(lock) {
            // Remembers which words this revision holds for markRendered. Insertion order makes
            // the oldest revision the first key to trim.
            frameVersions[revision] = words.map { it.id }.toSet()
            while (frameVersions.size > 24) frameVersions.remove(frameVersions.keys.first())
            mapOf(
                "sessionId" to sessionId,
                "ready" to ready,
                "busy" to busy,
                "recording" to recording,
                "paused" to paused,
                "status" to status,
                "error" to failure,
                "seconds" to sampleCount.toDouble() / RATE,
                "processedSeconds" to processedSample.toDouble() / RATE,
                "windowSeconds" to asrWindowSeconds,
                "overlapSeconds" to overlapSeconds,
                "inputMode" to inputMode,
                "revision" to revision,
                "recordedModelName" to sessionModel["asrModelName"],
                "lastComputeMs" to lastComputeMs,
                "asrReplacedWindows" to asr.replaced,
                "diarReplacedWindows" to diar.replaced,
                "asrBusy" to asr.running,
                "diarBusy" to diar.running,
                "unresolvedSeams" to transcript.unresolvedSeams,
                "suspectAsrWindows" to suspectAsrWindows,
                "names" to names.entries.associate { (id, name) -> id.toString() to name },
                "sessionPath" to folder?.path,
                "wordCount" to words.size,
                "nativeHeapMiB" to Debug.getNativeHeapAllocatedSize() / 1_048_576.0,
                "voices" to (words.map { it.speaker }.filter { it >= 0 }.maxOrNull()?.plus(1) ?: 0),
            )
        }
        // Falls back to the selected model when no engine is ready, so the UI still shows a name
        // during loading.
        val model = if (::engine.isInitialized && ready) engine.activeModel else null
        val edits = RecordingEdits.cached(state["sessionId"] as String)
        // Only the edit context before the tail plus the last 700 words are
        // projected, not the whole raw transcript.
        val effectiveKeep = words.takeLast(700)
        val edited = effectiveKeep.firstOrNull()?.id?.let(edits::precedingTextIds)?.takeIf(Set<Long>::isNotEmpty)
        val activeWords = if (edited == null) effectiveKeep else {
            words.filter { it.id in edited } + effectiveKeep
        }
        // Projection can change the word count, so the result is capped at 700 again.
        val visibleWords = edits.project(activeWords.map { it.map() }).takeLast(700)
        val stateWithEdits = state + mapOf(
            "words" to visibleWords,
            "names" to (state["names"] as Map<String, String>) + edits.names,
                "title" to edits.title,
                "lastEditId" to edits.lastEditId,
                "editCount" to edits.active.size,
            )
        val availabilityState = stateWithEdits +
            AsrModels.snapshot(model?.id ?: AsrModels.selectedId())
        return availabilityState + mapOf(
            "activeModelId" to (model?.id ?: AsrModels.selectedId()),
            "activeModelName" to (model?.name ?: AsrModels.selected().name),
            "modelChanging" to modelChanging,
            "modelSwitchMessage" to modelMessage,
        ) + SavedComparisons.snapshot() +
            MurmurJobs.snapshot()
    }

    private var modelMessage: String? = null

    /**
     * Ignores other sessions and revisions not newer than the last one handled, so an old frame
     * cannot overwrite newer timing. Only words present in both the emitted revision and the
     * visible set count as rendered.
     */
    fun markRendered(id: String, revision: Long, visibleIds: Set<Long>) {
        val emittedWords = synchronized(lock) {
            if (id != sessionId || revision <= lastUiRevision) return
            lastUiRevision = revision
            frameVersions[revision]
        } ?: return
        val rendered = emittedWords.intersect(visibleIds)
        val renderMs = now()
        // Collected before transcript.markRendered stamps them, so only first-time renders produce
        // a frame event.
        val unseen = transcript.snapshot().filter {
            it.id in rendered && it.firstRenderedMs == null
        }
        transcript.markRendered(rendered, renderMs)
        if (unseen.isNotEmpty()) synchronized(lock) {
            frameEvents += mapOf(
                "revision" to revision,
                "renderedMs" to renderMs,
                "oldestSourceAudioAgeMs" to unseen.maxOf {
                    // Latency from capture to display. A word starting at 2.0 s maps to sample
                    // 32_000; if that was captured at 2_100 ms and rendering happens at 3_000 ms,
                    // the age is 900 ms.
                    renderMs - clockAt((it.start * RATE).toLong())
                },
                "newestSourceAudioAgeMs" to unseen.minOf {
                    renderMs - clockAt((it.end * RATE).toLong())
                },
                "wordIds" to rendered.toList(),
            )
        }
    }

    /**
     * The window must be 3 to 5 s and the overlap shorter than it, e.g. 4 s with 1 s overlap gives
     * a 3 s hop. busy is set in the same locked step as the check, so two callers cannot both
     * start.
     */
    fun beginSession(mode: String, windowSeconds: Int, overlap: Int = 1) {
        require(windowSeconds in 3..5 && overlap in 0 until windowSeconds)
        synchronized(lock) { check(canBeginAudioSession(mode, ready, busy, recording, comparing, modelChanging || AsrModels.operating())); busy = true }
        check(asr.awaitIdle(1_000) && diar.awaitIdle(1_000))
        // Per-session worker counters, voice profiles and transcript are reset after both workers
        // are idle.
        asr.resetCounters(); diar.resetCounters(); voices.clear(); transcript.clear()
        synchronized(lock) {
            sessionId = UUID.randomUUID().toString()
            inputMode = mode
            RecordingEdits.register(sessionId)
            val activeModel = engine.activeModel
            sessionModel = mapOf(
                "asrModel" to activeModel.id,
                "asrModelName" to activeModel.name,
                "asrModelSha256" to activeModel.sha256,
                "quantization" to activeModel.quantization,
            )
            folder = File(context.filesDir, "m0-sessions/$sessionId").apply { mkdirs() }
            audioFile = File(folder, "audio.wav")
            // 44 zero bytes reserve the WAV header; writeWavHeader fills it in at finish once the
            // sample count is known.
            writer = RandomAccessFile(audioFile!!, "rw").apply { write(ByteArray(44)) }
            sampleCount = 0L; processedSample = 0L
            lastAsrEnd = 0L; lastDiarEnd = 0L; lastComputeMs = 0L
            asrWindowSeconds = windowSeconds; overlapSeconds = overlap
            // Only a stored value of exactly true enables automatic transcription; a missing or
            // non-boolean preference disables it.
            autoTranscribe = UiPreferences.read()["autoTranscribe"] == true
            autoSpeakers = UiPreferences.read()["autoSpeakers"] == true
            // The first ASR window ends at one full window length, e.g. 4 s gives 64_000; the
            // first diarization window ends at 4 s.
            nextAsr = windowSeconds * RATE.toLong(); nextDiar = RATE * 4L
            asrEvents.clear(); diarEvents.clear(); frameEvents.clear()
            firstTextPublishedMs = null; suspectAsrWindows = 0; anchors.clear(); frameVersions.clear(); names.clear()
            automaticNameIds.clear()
            lastUiRevision = -1L; originMs = SystemClock.elapsedRealtime(); failure = null; paused = false
            status = if (mode == "microphone") "Nahrávam · prepis a hlasy v telefóne"
            else "Testovací replay · mikrofón vypnutý"
        }
        if (mode == "microphone") RecordingContext.start(sessionId)
        emit()
    }

    /**
     * Requires beginSession first. Samples are written as little-endian 16-bit PCM. One call can
     * cross several boundaries and release several windows.
     */
    fun append(pcm: ShortArray, count: Int = pcm.size, capturedAt: Long =
        SystemClock.elapsedRealtime()) {
        require(count in 1..pcm.size)
        val releases = ArrayList<Pair<Boolean, AudioWindow>>()
        synchronized(lock) {
            check(busy && writer != null)
            ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
                repeat(count) { putShort(pcm[it]) }
                writer!!.write(array())
            }
            val captureStart = sampleCount
            sampleCount += count
            // Stores the block's sample range and its capture time relative to origin, which
            // clockAt uses to time any sample.
            anchors += CaptureAnchor(captureStart, sampleCount, capturedAt - originMs)
            // With a 4 s window and 1 s overlap, windows are released at 64_000 (0..64_000), then
            // 112_000 (48_000..112_000), every 48_000 samples.
            while (sampleCount >= nextAsr) {
                releases += true to AudioWindow(
                    (nextAsr - asrWindowSeconds * RATE).coerceAtLeast(0), nextAsr, now())
                lastAsrEnd = nextAsr; nextAsr += (asrWindowSeconds - overlapSeconds) * RATE.toLong()
            }
            // Diarization covers the last 10 s every 4 s, e.g. at 192_000 it spans
            // 32_000..192_000; early windows are clipped at 0.
            while (sampleCount >= nextDiar) {
                releases += false to AudioWindow(
                    (nextDiar - 10L * RATE).coerceAtLeast(0), nextDiar, now())
                lastDiarEnd = nextDiar; nextDiar += 4L * RATE
            }
        }
        // Submitted after the lock is released. Windows are still counted when auto processing is
        // off, so lastAsrEnd and lastDiarEnd advance regardless.
        releases.forEach { (isAsr, window) ->
            when {
                isAsr && autoTranscribe -> asr.submit(window)
                !isAsr && autoSpeakers -> diar.submit(window)
            }
        }
    }

    /**
     * Reopens the file read-only for each window, skips the 44-byte header and scales signed
     * 16-bit samples to floats, e.g. -32768 becomes -1.0.
     */
    private fun read(window: AudioWindow): FloatArray {
        val bytes = ByteArray(((window.endSample - window.startSample) * 2).toInt())
        RandomAccessFile(audioFile!!, "r").use {
            it.seek(44 + window.startSample * 2)
            it.readFully(bytes)
        }
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(bytes.size / 2) { input.short / 32768f }
    }

    /**
     * Maps a sample index to capture time in ms since origin. With no anchors it returns 0.0; past
     * the last anchor it returns that anchor's capture time.
     */
    private fun clockAt(sample: Long): Double = synchronized(lock) {
        // Binary search for the first anchor whose end is at or after this sample.
        var low = 0
        var high = anchors.lastIndex
        while (low < high) {
            val middle = (low + high) / 2
            if (anchors[middle].end < sample) {
                low = middle + 1
            } else {
                high = middle
            }
        }
        val anchor = anchors.getOrNull(low) ?: return 0.0
        // Interpolate back from the anchor's capture end time.
        anchor.endMs - (anchor.end - sample).coerceIn(0, anchor.end - anchor.start).toDouble() *
            1_000.0 / RATE
    }

    /**
     * Decodes one ASR window and merges it into the transcript; the final flag from finishInput is
     * passed through to merge. The timings it records measure queue wait, compute time and
     * capture-to-publish delay.
     */
    private fun processAsr(window: AudioWindow) {
        val startedMs = now()
        val samples = read(window)
        val rms = sqrt(samples.sumOf { it.toDouble() * it.toDouble() } / samples.size.coerceAtLeast(1))
        // Windows below 0.002 RMS skip decoding, but an empty result is still merged so the
        // window's time range is still handled.
        val parts = if (rms >= 0.002) engine.decode(samples, 4) else emptyList()
        val publishedMs = now()
        transcript.merge(window.startSample / RATE.toDouble(), window.endSample / RATE.toDouble(), parts,
            overlapSeconds.toDouble(), publishedMs, window.final)
        val decodedText = parts.joinToString(" ") { it.text }
        // Duration comes from the sample count, so a clipped early window is judged by its real
        // length.
        val textNeedsReview = suspectAsrOutput(decodedText, samples.size / RATE.toDouble())
        if (textNeedsReview) {
            transcript.flagTextWindow(window.startSample / RATE.toDouble(), window.endSample / RATE.toDouble())
        }
        synchronized(lock) {
            processedSample = maxOf(processedSample, window.endSample)
            lastComputeMs = publishedMs - startedMs
            if (parts.any { it.text.isNotBlank() } && firstTextPublishedMs == null) {
                firstTextPublishedMs = publishedMs
            }
            if (textNeedsReview) suspectAsrWindows += 1
            asrEvents += mapOf(
                "start" to window.startSample / RATE.toDouble(),
                "end" to window.endSample / RATE.toDouble(),
                "releasedMs" to window.releasedMs,
                "startedMs" to startedMs,
                "publishedMs" to publishedMs,
                "computeMs" to lastComputeMs,
                "queueMs" to startedMs - window.releasedMs,
                "captureEndToPublishMs" to publishedMs - clockAt(window.endSample),
                "oldestIncludedAudioAgeMs" to publishedMs - clockAt(window.startSample),
                "energyRms" to rms,
                "decodedParts" to parts.size,
                "decodedText" to decodedText,
                "textNeedsReview" to textNeedsReview,
                "wordCount" to transcript.snapshot().size,
            )
        }
        emit()
    }

    /**
     * Labels speakers in one window: engine segments are resolved longest first, each matched to
     * an earlier confident speaker or to a voice profile. The result replaces the window's
     * intervals in the transcript.
     */
    private fun processDiar(window: AudioWindow) {
        val diarizationStartedMs = now()
        val samples = read(window)
        val windowStart = window.startSample / RATE.toDouble()
        val windowEnd = window.endSample / RATE.toDouble()
        val existingIntervals = transcript.speakerIntervals()
        val segments = engine.segments(samples)
        // Segment times are relative to the window start; ends are clamped to the audio actually
        // read.
        val rebased = segments.map {
            VoiceInterval(it.start.toDouble(), minOf(it.end.toDouble(), samples.size / RATE.toDouble()), it.speaker)
        }
        val finalized = ArrayList<VoiceInterval>()
        val decisions = ArrayList<Map<String, Any?>>()
        // Longer segments are resolved first.
        for (segment in rebased.sortedByDescending { it.end - it.start }) {
            val candidates = cleanVoicePieces(segment, rebased)
            val candidateSamples = candidates.map { (start, end) ->
                samples.copyOfRange((start * RATE).toInt().coerceIn(0, samples.size),
                    (end * RATE).toInt().coerceIn(0, samples.size))
            }
            // Clean audio for a segment is capped at 128_000 samples (8 s), filled piece by piece
            // in order.
            val clean = FloatArray(minOf(128_000, candidateSamples.sumOf { it.size }))
            var copied = 0
            for (part in candidateSamples) {
                val partCount = minOf(part.size, clean.size - copied)
                if (partCount <= 0) break
                part.copyInto(clean, copied, endIndex = partCount)
                copied += partCount
            }
            // Speakers already given to longer overlapping segments in this window are excluded,
            // so overlapping segments get different ids.
            val used = finalized.filter {
                it.speaker >= 0 && it.start < segment.end + windowStart &&
                    it.end > segment.start + windowStart
            }.map { it.speaker }.toSet()
            // For each confident existing speaker, the seconds its intervals overlap this
            // segment's clean pieces, in absolute time.
            val anchorOverlap = existingIntervals
                .filter { it.speaker >= 0 && !it.uncertain }
                .groupBy { it.speaker }
                .mapValues { (_, anchors) ->
                    candidates.sumOf { (start, end) ->
                        anchors.sumOf {
                            (minOf(end + windowStart, it.end) - maxOf(start + windowStart, it.start))
                                .coerceAtLeast(0.0)
                        }
                    }
                }
            val bestAnchor = anchorOverlap.entries
                .filter { it.key !in used }
                .sortedByDescending { it.value }
            val cleanSeconds = clean.size / RATE.toDouble()
            val candidate = bestAnchor.firstOrNull()
            val alternative = bestAnchor.getOrNull(1)
            // Inherit an earlier confident speaker when its overlap with the
            // clean audio is large enough and clearly ahead of the runner-up.
            val inheritedSpeaker =
                candidate
                    ?.takeIf {
                        // With 2 s of clean audio, the leader needs at least 1.3 s of overlap and
                        // a 0.5 s lead. With 0.5 s, it needs 0.45 s and a 0.4 s lead.
                        it.value >= minOf(0.8, cleanSeconds * 0.9) &&
                            it.value >= cleanSeconds * 0.65 &&
                            it.value - (alternative?.value ?: 0.0) >= minOf(0.5, cleanSeconds * 0.8)
                    }
                    ?.key ?: -1
            // Embeddings need at least 1.2 s of clean audio.
            val embedding = if (clean.size >= 19_200) engine.embedding(clean) else null
            // Audio too short for an embedding keeps the inherited speaker if it has at least 0.15
            // s of clean audio; every other case goes to voices.identify.
            val decision = if (embedding == null && inheritedSpeaker >= 0 && cleanSeconds >= 0.15) {
                VoiceDecision(inheritedSpeaker, 0f, false, "short-same-audio-anchor")
            } else voices.identify(embedding, cleanSeconds, inheritedSpeaker, used)
            finalized += VoiceInterval(windowStart + segment.start,
                minOf(windowEnd, windowStart + segment.end), decision.id, decision.uncertain)
            decisions += mapOf(
                "localId" to segment.speaker,
                "start" to segment.start + windowStart,
                "end" to segment.end + windowStart,
                "globalId" to decision.id,
                "similarity" to decision.similarity.toDouble(),
                "uncertain" to decision.uncertain,
                "reason" to decision.reason,
                "cleanSeconds" to cleanSeconds,
            )
        }
        transcript.updateSpeakers(windowStart, windowEnd, finalized.sortedBy { it.start })
        val liveNames =
            VoiceProfiles.liveNames(voices.embeddings())
        // Automatic names are rebuilt on every pass. Ids with a manual name keep it, because only
        // ids missing from names are filled.
        synchronized(lock) {
            automaticNameIds.forEach(names::remove)
            automaticNameIds.clear()
            liveNames.forEach { (id, name) ->
                if (id !in names) {
                    names[id] = name
                    automaticNameIds += id
                }
            }
        }
        synchronized(lock) {
            diarEvents += mapOf(
                "start" to windowStart,
                "end" to windowEnd,
                "releasedMs" to window.releasedMs,
                "publishedMs" to now(),
                "computeMs" to now() - diarizationStartedMs,
                "voiceCount" to voices.count, "decisions" to decisions,
                "intervals" to finalized.map {
                    mapOf("start" to it.start, "end" to it.end,
                        "speaker" to it.speaker, "uncertain" to it.uncertain)
                })
        }
        emit()
    }

    /**
     * Ends input for either mode, drains both workers and saves the session. busy stays true until
     * compression is done, so no new session can start meanwhile.
     */
    fun finishInput(timeoutMs: Long = 120_000): Map<String, Any?> {
        synchronized(lock) {
            recording = false
            status = "Dokončujem lokálny prepis…"
            // The tail gets one last full-length window ending at the final sample, but only if at
            // least 4_000 samples (0.25 s) exist and some audio lies past the last window.
            if (autoTranscribe && sampleCount > lastAsrEnd && sampleCount >= 4_000) {
                asr.submit(AudioWindow(
                    (sampleCount - asrWindowSeconds * RATE).coerceAtLeast(0), sampleCount,
                    now(), true))
            }
            if (autoSpeakers && sampleCount > lastDiarEnd && sampleCount >= RATE) {
                diar.submit(AudioWindow((sampleCount - 10L * RATE).coerceAtLeast(0), sampleCount,
                    now(), true))
            }
        }
        // A timeout throws before any file is finalized; worker errors are rethrown after the
        // wait.
        check(asr.awaitIdle(timeoutMs) && diar.awaitIdle(timeoutMs)) { "Spracovanie nedobehlo v časovom limite." }
        asr.error?.let { throw it }
        diar.error?.let { throw it }
        transcript.finish()
        synchronized(lock) {
            // The header is written only after the writer closes, so it records the final sample
            // count.
            writer?.close(); writer = null; writeWavHeader(audioFile!!, sampleCount)
            paused = false
            status = if (failure == null) "Uložené v telefóne" else "Záznam uložený s chybou spracovania"
        }
        // report() still sees busy true, so these fields are overridden to describe the saved
        // state.
        val payload = report() + mapOf(
            "busy" to false, "recording" to false, "paused" to false,
            "status" to "Uložené v telefóne")
        MurmurLibrary.writeJson(File(folder!!, "report.json"), JSONObject(payload))
        // A failure to attach voice profiles is ignored. Manual edit names override runtime names,
        // and edit keys that are not integers are dropped.
        runCatching {
            VoiceProfiles.attach(sessionId, voices.embeddings(),
                names + RecordingEdits.cached(sessionId).names.mapNotNull { (id, name) ->
                    id.toIntOrNull()?.let { it to name }
                })
        }
        synchronized(lock) { status = "Komprimujem zvuk…" }; emit()
        // After compression the session audio is looked up again through RecordingAudio.source,
        // which may not be the WAV file.
        RecordingAudio.automatic(sessionId)
        synchronized(lock) { busy = false; audioFile = RecordingAudio.source(sessionId)
            status = "Uložené v telefóne" }; emit()
        main.post { MurmurJobs.kick() }
        return payload
    }

    /**
     * Builds the persisted report from the live snapshot plus per-window events and model
     * identity. The words carry the capture-clock time of their end, and names here are only
     * runtime names, overriding the edit names snapshot merged in.
     */
    fun report() = transcript.snapshot().let { words ->
        synchronized(lock) {
        val currentSnapshot = snapshot() - setOf("title", "lastEditId", "editCount")
        currentSnapshot + mapOf(
            "schema" to "voimem-m0/v1", "threads" to 4, "names" to names.entries.associate { (id, name) -> id.toString() to name },
            "asrModel" to sessionModel["asrModel"], "asrModelName" to sessionModel["asrModelName"],
            "asrModelSha256" to sessionModel["asrModelSha256"],
            "quantization" to sessionModel["quantization"],
            "diarizationModel" to "pyannote-int8+titanet-small",
            "clock" to "SystemClock.elapsedRealtime, actual capture anchors",
            "energyGateRms" to 0.002, "elapsedMs" to now(), "asrEvents" to asrEvents.toList(), "diarEvents" to diarEvents.toList(),
            "firstTextPublishedMs" to firstTextPublishedMs,
            "frameEvents" to frameEvents.toList(),
            "timingKind" to "source-window-not-word-alignment",
            "words" to words.map {
                it.map() + mapOf("audioEndClockMs" to clockAt((it.end * RATE).toLong()))
            },
            "speakerIntervals" to transcript.speakerIntervals().map {
                mapOf("start" to it.start, "end" to it.end, "speaker" to it.speaker,
                    "uncertain" to it.uncertain)
            })
    }
    }

    /**
     * Names are trimmed and must be 1 to 40 characters. Taking the id out of the automatic set
     * keeps processDiar from replacing the name.
     */
    fun renameSpeaker(id: Int, name: String) {
        require(id >= 0 && name.trim().length in 1..40)
        synchronized(lock) {
            automaticNameIds.remove(id)
            names[id] = name.trim()
        }
        emit()
    }

    /**
     * Returns null unless the id is the current session and a folder exists; createdAtMs is the
     * folder's modification time.
     */
    fun editingSource(id: String): Map<String, Any?>? {
        val words = transcript.snapshot().map { it.map() }
        return synchronized(lock) {
            val currentFolder = folder
            if (id != sessionId || currentFolder == null) return null
            val audio = audioFile
            mapOf(
                "sessionId" to sessionId,
                "seconds" to sampleCount.toDouble() / RATE,
                "inputMode" to inputMode,
                "names" to names.entries.associate { (speaker, name) -> speaker.toString() to name },
                "words" to words,
                "recording" to recording,
                "busy" to busy,
                "hasAudio" to (audio != null && audio.isFile),
                "createdAtMs" to currentFolder.lastModified(),
                "timingKind" to "source-window-not-word-alignment",
            )
        }
    }

    /**
     * Pausing only stops the microphone loop from appending, so paused audio is read and discarded
     * and the timeline has no gap for it.
     */
    fun togglePause() {
        check(recording)
        paused = !paused
        synchronized(lock) {
            status = if (paused) "Pozastavené · mikrofónové dáta sa neukladajú"
                else "Nahrávam · všetko v telefóne"
        }
        emit()
    }

    /**
     * Clearing recording makes the microphone loop exit; stopping the recorder ends its blocking
     * read. An IllegalStateException from a recorder that never started is ignored.
     */
    fun stop() {
        recording = false
        try { recorder?.stop() } catch (_: IllegalStateException) {}
        emit()
    }

    /**
     * If the runtime cannot record, onFinished runs right away on the caller's thread. Otherwise
     * recording is set before the thread starts, so the UI sees it at once, and onFinished is
     * posted to the main thread when the thread ends.
     */
    fun startMicrophone(windowSeconds: Int, onFinished: () -> Unit) {
        if (!ready || busy || comparing || modelChanging || AsrModels.operating()) {
            onFinished(); return
        }
        recording = true
        Thread({
            try {
                beginSession("microphone", windowSeconds)
                val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                check(minimum > 0)
                recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum * 2, RATE))
                val active = recorder!!
                check(active.state == AudioRecord.STATE_INITIALIZED)
                active.startRecording()
                // 1_600 samples per read, 100 ms of audio; the loop ends after 24 hours of samples
                // (RATE * 86_400).
                val buffer = ShortArray(RATE / 10)
                while (recording && synchronized(lock) { sampleCount < RATE * 86_400L }) {
                    val read = active.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    // A negative read while still recording is an error; after stop() it just ends
                    // the loop.
                    if (read < 0 && recording) error("Čítanie mikrofónu zlyhalo ($read).")
                    if (read < 0) break
                    if (read > 0 && !paused) append(buffer, read)
                    emit()
                }
            } catch (error: Throwable) {
                fail(error)
            } finally {
                recording = false
                try { recorder?.stop() } catch (_: IllegalStateException) {}
                recorder?.release()
                recorder = null
                try {
                    // busy is true only if beginSession succeeded, so the session is finalized
                    // only when one was opened. If finishing fails, busy is cleared and the writer
                    // closed here.
                    if (busy) finishInput()
                } catch (error: Throwable) {
                    synchronized(lock) { busy = false; writer?.close(); writer = null }
                    fail(error)
                }
                main.post { onFinished() }
            }
        }, "voimem-microphone").start()
    }

    /**
     * Writes a standard 44-byte PCM header at offset 0: format 1, mono, RATE Hz, 2 bytes per
     * frame, 16 bits. For 10 s the data is 320_000 bytes and the RIFF size is 320_036.
     */
    private fun writeWavHeader(file: File, samples: Long) {
        val data = samples * 2
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((36 + data).toInt()); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(data.toInt())
            RandomAccessFile(file, "rw").use { it.write(array()) }
        }
    }
}
