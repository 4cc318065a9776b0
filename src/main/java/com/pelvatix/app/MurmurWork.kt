/*
 * Runs long speech jobs over a saved session's audio: a full transcription with optional speaker
 * separation, a speaker re-identification over an existing transcript, and the rebuilding of a
 * voice profile from confirmed references. The first two walk the audio in 320,000-sample chunks,
 * write a JSON checkpoint after each unit of work and resume from it, so an interrupted job
 * continues where it stopped. MurmurJobs supplies the request arguments, stage and progress
 * reporting, and the cancellation checks polled between units. Each job opens one Inference and
 * closes it in a finally block, while a VoiceBank keeps speaker identities consistent across
 * chunks and is saved with every checkpoint.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object MurmurWork {
    /**
     * Works in two passes: first it cuts the audio into speaker slices, then it decodes each slice
     * into one word entry. A report already marked complete skips both passes and goes straight to
     * optional compression.
     */
    fun transcribe(id: String) {
        val request = MurmurJobs.currentArguments()
        val folder = SavedComparisons.store.session(id)
        val report = MurmurLibrary.readJson(folder.resolve("report.json"))
        if (!report.optBoolean("transcriptionComplete")) {
            // A transcript left incomplete but holding words is refused instead of overwritten.
            if (report.getJSONArray("words").length() != 0) {
                throw IllegalStateException("Existujúci prepis sa neprepíše. Použi porovnanie modelov.")
            }
            val file = MurmurJobs.checkpointFile(id)
            val modelId = request["modelId"] as String
            val language = request["language"] as String
            val autoSpeakers = request["autoSpeakers"] == true
            // A checkpoint made with a different model, language or speaker setting is dropped and
            // work restarts from an empty object, so results from mixed settings are never
            // combined.
            val state = MurmurLibrary.readJson(file).let {
                if (it.optString("modelId") != modelId || it.optString("language") != language || it.optBoolean("autoSpeakers") != autoSpeakers) JSONObject() else it
            }.put("sessionId", id)
                .put("modelId", modelId)
                .put("language", language)
                .put("autoSpeakers", autoSpeakers)
            // These arrays are the same objects stored inside state, so appending to them changes
            // what saveTranscription writes without further puts.
            val words = state.optJSONArray("words") ?: JSONArray().also { state.put("words", it) }
            val intervals = state.optJSONArray("intervals") ?: JSONArray().also { state.put("intervals", it) }
            val slices = state.optJSONArray("slices") ?: JSONArray().also { state.put("slices", it) }
            val bank = VoiceBank()
            // The saved bank is nested arrays (profiles, then layers, then values), rebuilt as
            // float lists so identities from earlier chunks stay matched after a resume.
            state.optJSONArray("bank")?.let { saved ->
                bank.restore(List(saved.length()) { item ->
                    val profile = saved.getJSONArray(item)
                    List(profile.length()) { layer ->
                        val values = profile.getJSONArray(layer)
                        List(values.length()) { value -> values.getDouble(value).toFloat() }
                    }
                })
            }
            val inference = Inference(MurmurLibrary.context)
            try {
                MurmurJobs.stage("models", null)
                // The lambda lets a cancellation stop the model load part way through.
                inference.load(modelId) { MurmurJobs.checkCancelled() }
                MurmurJobs.checkCancelled()
                SavedPcmWav(SavedComparisons.store.audio(id)).use { wav ->
                    val diarizationChunk = 320_000L
                    // Resumes at the sample where the last saved chunk ended, or 0. For example,
                    // 700,000 samples give the chunks [0, 320000), [320000, 640000) and [640000,
                    // 700000).
                    var diarized = state.optLong("diarSample")
                    while (diarized < wav.sampleCount) {
                        MurmurJobs.checkCancelled()
                        MurmurJobs.stage(if (autoSpeakers) "speakers" else "prepare", diarized.toDouble() / wav.sampleCount)
                        val diarizationEnd = minOf(wav.sampleCount, diarized + diarizationChunk)
                        val chunk = wav.read(diarized, diarizationEnd)
                        // With speaker detection off, no turns are produced, so each chunk becomes
                        // one unassigned slice through the fallback below.
                        val segments = if (autoSpeakers) inference.segments(chunk) else emptyList()
                        var detected = false
                        segments.forEach { turn ->
                            val start = (turn.start * RATE).toInt().coerceIn(0, chunk.size)
                            val end = (turn.end * RATE).toInt().coerceIn(start, chunk.size)
                            // Turns that collapse to zero samples after clamping are skipped, so
                            // no empty audio is embedded.
                            if (end > start) {
                                detected = true
                                val decision = bank.identify(
                                    inference.embedding(chunk.copyOfRange(start, end)),
                                    (end - start) / RATE.toDouble(),
                                )
                                // Adding the chunk's start turns chunk-relative offsets into
                                // absolute sample positions for the slice; the interval stores the
                                // same range in seconds.
                                val startSample = diarized + start
                                val endSample = diarized + end
                                slices.put(JSONObject().put("startSample", startSample)
                                    .put("endSample", endSample).put("speaker", decision.id)
                                    .put("uncertain", decision.uncertain))
                                intervals.put(JSONObject().put("start", startSample / RATE.toDouble())
                                    .put("end", endSample / RATE.toDouble())
                                    .put("speaker", decision.id).put("uncertain", decision.uncertain))
                            }
                        }
                        // A chunk without any usable turn still gets a slice with speaker -1
                        // marked uncertain, so every part of the audio reaches the decoding pass.
                        if (!detected) slices.put(JSONObject().put("startSample", diarized)
                            .put("endSample", diarizationEnd).put("speaker", -1).put("uncertain", true))
                        // The new position and the slices appended for this chunk go into the same
                        // write, so a resume does not redo a chunk that was already saved.
                        state.put("diarSample", diarizationEnd)
                        saveTranscription(state, bank, file)
                        MurmurJobs.progress("Rozlišujem hlasy…", diarizationEnd.toDouble() / wav.sampleCount)
                        diarized = diarizationEnd
                    }
                    var next = state.optInt("asrIndex")
                    // Despite the name, this is the fraction of audio already decoded: the end
                    // sample of the last finished slice divided by the sample count, used as the
                    // starting progress.
                    val durationMs = if (next == 0) 0.0 else {
                        slices.getJSONObject(next - 1).getLong("endSample").toDouble() / wav.sampleCount
                    }
                    MurmurJobs.stage("transcribe", durationMs)
                    while (next < slices.length()) {
                        MurmurJobs.checkCancelled()
                        val slice = slices.getJSONObject(next)
                        val startSample = slice.getLong("startSample")
                        val endSample = slice.getLong("endSample")
                        // Each slice is decoded as one block; the pieces of text are joined and
                        // trimmed, and the whole slice's time range becomes the timing of the
                        // resulting entry.
                        val text = joinWords(inference.decode(wav.read(startSample, endSample), 4, language).map(TimedText::text)).trim()
                        // Blank results add no entry, yet the index still advances, so ids count
                        // only the kept entries, starting at 1.
                        if (text.isNotBlank()) words.put(JSONObject()
                            .put("id", words.length() + 1L)
                            .put("start", startSample / RATE.toDouble())
                            .put("end", endSample / RATE.toDouble())
                            .put("text", text).put("stable", true)
                            .put("speaker", slice.getInt("speaker"))
                            .put("uncertain", slice.getBoolean("uncertain"))
                            .put("publishedMs", 0L)
                            .put("timingKind", "speech-turn-window"))
                        next += 1
                        // The index is saved after every slice, so a resume never decodes a slice
                        // twice.
                        state.put("asrIndex", next)
                        saveTranscription(state, bank, file)
                        MurmurJobs.progress("Pripravujem prepis…", endSample.toDouble() / wav.sampleCount)
                    }
                    MurmurJobs.checkCancelled()
                    // The report is written only after all slices finish; until then the
                    // checkpoint holds all progress.
                    report.put("words", words).put("speakerIntervals", intervals)
                        .put("seconds", wav.seconds)
                        .put("asrModelName", inference.activeModel.name)
                        .put("asrModel", inference.activeModel.id)
                        .put("transcriptionComplete", true)
                    MurmurLibrary.writeJson(folder.resolve("report.json"), report)
                    VoiceProfiles.attach(id, bank.embeddings(), emptyMap())
                    // The checkpoint is removed only after the report and profiles are saved, so a
                    // failure before this point leaves it for a resume.
                    file.delete()
                    MurmurJobs.libraryChanged()
                }
            } finally {
                inference.close()
            }
        }
        // Reached on both new and already finished transcriptions; compression itself runs only
        // when the request asks for it.
        MurmurJobs.stage("compress", null)
        if (request["autoCompress"] == true) {
            RecordingAudio.automatic(id, MurmurJobs::checkCancelled) { value -> MurmurJobs.progress("Komprimujem zvuk…", value) }
        }
    }

    /**
     * Stores the bank's current state inside the checkpoint object before writing it, so the file
     * always pairs the speaker identities with the slices made so far.
     */
    private fun saveTranscription(report: JSONObject, bank: VoiceBank, file: File) {
        report.put("bank", JSONArray(bank.checkpoint()))
        MurmurLibrary.writeJson(file, report)
    }

    /**
     * Rebuilds speaker intervals over the whole audio, then gives each existing transcript entry
     * the speaker that covers most of its time range. Progress is kept in its own checkpoint file,
     * separate from the transcription one.
     */
    fun identify(id: String) {
        val inference = Inference(MurmurLibrary.context)
        val bank = VoiceBank()
        val checkpointFile = MurmurLibrary.folder(id).resolve("identify-checkpoint-v1.json")
        val saved = MurmurLibrary.readJson(checkpointFile)
        val intervals = saved.optJSONArray("intervals") ?: JSONArray()
        // Intervals found before an interruption are restored so the final list covers the whole
        // recording, not just the chunks done after the resume.
        val speakerIntervals = MutableList(intervals.length()) { index ->
            val item = intervals.getJSONObject(index)
            VoiceInterval(item.getDouble("start"), item.getDouble("end"), item.getInt("speaker"), item.getBoolean("uncertain"))
        }
        saved.optJSONArray("bank")?.let { items ->
            bank.restore(List(items.length()) { index ->
                val profile = items.getJSONArray(index)
                List(profile.length()) { layer ->
                    val values = profile.getJSONArray(layer)
                    List(values.length()) { position -> values.getDouble(position).toFloat() }
                }
            })
        }
        try {
            MurmurJobs.stage("models", null)
            // Loads the model without choosing one by id, unlike transcription.
            inference.load { MurmurJobs.checkCancelled() }
            MurmurJobs.stage("speakers", 0.0)
            SavedPcmWav(SavedComparisons.store.audio(id)).use { wav ->
                val chunk = 320_000L
                // Resumes at the saved sample position, or at 0 when no checkpoint exists.
                var offset = saved.optLong("sample")
                while (offset < wav.sampleCount) {
                    MurmurJobs.checkCancelled()
                    val end = minOf(wav.sampleCount, offset + chunk)
                    val audio = wav.read(offset, end)
                    inference.segments(audio).forEach { turn ->
                        val start = (turn.start * RATE).toInt().coerceIn(0, audio.size)
                        val finish = (turn.end * RATE).toInt().coerceIn(start, audio.size)
                        val decision = bank.identify(
                            inference.embedding(audio.copyOfRange(start, finish)),
                            (finish - start) / RATE.toDouble(),
                        )
                        // Intervals here are kept in seconds: the chunk's start time plus the
                        // turn's offset inside the chunk.
                        val base = offset / RATE.toDouble()
                        speakerIntervals.add(VoiceInterval(
                            base + start / RATE.toDouble(),
                            base + finish / RATE.toDouble(),
                            decision.id,
                            decision.uncertain,
                        ))
                    }
                    // The checkpoint object is updated in place and rewritten whole, with the
                    // position, bank and every interval found so far.
                    MurmurLibrary.writeJson(checkpointFile, saved.put("sample", end)
                        .put("bank", JSONArray(bank.checkpoint()))
                        .put("intervals", encodeIntervals(speakerIntervals)))
                    MurmurJobs.progress("Rozlišujem hlasy…", end.toDouble() / wav.sampleCount)
                    offset = end
                }
            }
            MurmurJobs.checkCancelled()
            val reportFile = MurmurLibrary.folder(id).resolve("report.json")
            val report = MurmurLibrary.readJson(reportFile)
            val words = report.getJSONArray("words")
            for (index in 0 until words.length()) {
                val word = words.getJSONObject(index)
                val start = word.getDouble("start")
                val end = word.getDouble("end")
                // Sums, per speaker with a non-negative id, how many seconds of its intervals
                // overlap this entry's time range, sorted largest first.
                val overlaps = speakerIntervals.filter { it.speaker >= 0 }.groupBy { it.speaker }.mapValues { (_, parts) ->
                    parts.sumOf { (minOf(it.end, end) - maxOf(it.start, start)).coerceAtLeast(0.0) }
                }.toList().sortedByDescending { it.second }
                val best = overlaps.firstOrNull()
                // A speaker is assigned only with more than 0.3 s of overlap that is also at least
                // 80% of all overlap. For 0.5 s against 0.1 s, 0.5 ≥ 0.48, so the first wins; for
                // 0.7 s against 0.2 s, 0.7 < 0.72, so the entry gets -1 and is marked uncertain.
                val selected = if (best != null && best.second > 0.3 && best.second >= overlaps.sumOf { it.second } * 0.8) best.first else -1
                word.put("speaker", selected).put("uncertain", selected == -1)
            }
            // The newly computed intervals replace the report's previous ones.
            report.put("speakerIntervals", encodeIntervals(speakerIntervals))
            MurmurLibrary.writeJson(reportFile, report)
            VoiceProfiles.attach(id, bank.embeddings(), emptyMap())
            checkpointFile.delete()
        } finally {
            inference.close()
        }
    }

    /**
     * Writes the same four keys that identify reads back, so a checkpoint round-trips through this
     * encoding.
     */
    private fun encodeIntervals(values: List<VoiceInterval>) = JSONArray(values.map {
        mapOf("start" to it.start, "end" to it.end, "speaker" to it.speaker, "uncertain" to it.uncertain)
    })

    /**
     * Builds voice samples for a profile from its confirmed session references, storing each
     * session's samples as soon as they are computed. It returns null on success and throws when
     * no reference yields a sample.
     */
    fun relearn(profile: Map<String, Any?>): String? {
        val inference = Inference(MurmurLibrary.context)
        val embeddings = mutableListOf<FloatArray>()
        try {
            inference.load { status: String -> MurmurJobs.progress(status, null) }
            val references = profile["references"] as List<*>
            for (reference in references) {
                MurmurJobs.checkCancelled()
                reference as Map<*, *>
                val id = reference["sessionId"] as String
                val speaker = (reference["speaker"] as Number).toInt()
                if (reference["confirmed"] == true) {
                    val snapshot = mutableListOf<FloatArray>()
                    // A session that cannot be read is skipped instead of failing the whole job.
                    val recording = runCatching { MurmurLibrary.read(id) }.getOrNull() ?: continue
                    SavedPcmWav(SavedComparisons.store.audio(id)).use { wav ->
                        recordingLines(recording)
                            .filter { it.speaker == speaker && it.end - it.start >= 1.6 }
                            .take(10)
                            .forEach { line ->
                                val start = (line.start * RATE).toLong()
                                // The window starts at the line's start and ends at the earliest
                                // of the line's end, 128,000 samples later, or the end of the
                                // audio; only lines of at least 1.6 s of this speaker are used, at
                                // most 10 per session.
                                val end = minOf(wav.sampleCount, minOf(start + 128_000L, (line.end * RATE).toLong()))
                                if (end > start) inference.embedding(wav.read(start, end))?.let {
                                    embeddings.add(it)
                                    snapshot.add(it)
                                }
                            }
                    }
                    // Uložiť embedding z tejto relácie hneď ako je vypočítaný.
                    VoiceProfiles.learnSamples(profile["id"] as String, id, speaker, snapshot)
                }
            }
            // The check covers all sessions together: one usable sample anywhere is enough, and
            // none gives an IllegalArgumentException with the stored message.
            require(embeddings.isNotEmpty()) { "Hlas nemá dostatočne dlhú čistú vzorku. Oprav priradenia a skús znova." }
            return null
        } finally {
            inference.close()
        }
    }
}
