/*
 * Wraps one native speech-recognition handle together with a sherpa-onnx speaker diarizer and a
 * speaker-embedding extractor. `load` must run before `decode`, `segments` or `embedding`, because
 * it builds all three objects. `selectModel` can later swap only the recognition handle, and it
 * keeps the previous one until the new one is ready. `decode` turns the native JSON rows into
 * `TimedText`. `close` frees whatever has been created and may be called more than once.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import android.content.Context
import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationSegment
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import org.json.JSONArray

class Inference(private val context: Context) {
    /**
     * Native handle, where 0 means none is loaded. `selectModel` replaces it and `close` destroys
     * it.
     */
    private var whisper = 0L
    private lateinit var diarization: OfflineSpeakerDiarization
    private lateinit var extractor: SpeakerEmbeddingExtractor
    lateinit var activeModel: AsrModel
        private set

    fun load(modelId: String? = null, progress: (String) -> Unit) {
        // An explicit id is only looked up and is not persisted. With a null id the stored
        // selection is loaded and saved again.
        val model = modelId?.let(AsrModels::get) ?: AsrModels.selected()
        progress("Načítavam ${model.name}…")
        selectModel(model, remember = modelId == null)
        progress("Načítavam rozlišovanie hlasov…")
        val embeddingModel = AsrModels.supportFile("titanet-small").path
        val embeddingConfig = SpeakerEmbeddingExtractorConfig(embeddingModel, 2)
        // Diarization reuses `embeddingConfig`, so it and `extractor` run the same embedding
        // model. The cluster count is -1, so speakers are split by the 0.5 threshold instead of a
        // fixed number.
        val diarizationConfig = OfflineSpeakerDiarizationConfig(
            segmentation = OfflineSpeakerSegmentationModelConfig(
                pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(AsrModels.supportFile("pyannote-segmentation").path),
                numThreads = 2,
            ),
            embedding = embeddingConfig,
            clustering = FastClusteringConfig(numClusters = -1, threshold = 0.5f),
            minDurationOn = 0.25f,
            minDurationOff = 0.25f,
        )
        diarization = OfflineSpeakerDiarization(config = diarizationConfig)
        extractor = SpeakerEmbeddingExtractor(config = embeddingConfig)
    }

    fun selectModel(model: AsrModel, remember: Boolean = true) {
        val path = AsrModels.prepare(model).path
        val handle = NativeWhisper.create(path)
        // The new handle is created before any state changes, so a failed load leaves the old
        // model active.
        check(handle != 0L) { "Model sa nepodarilo načítať. Pôvodný model zostáva aktívny." }
        // If persisting the choice fails, the new handle is freed and the error is rethrown, so
        // the fields stay as they were.
        try {
            if (remember) AsrModels.select(model)
        } catch (exception: Exception) {
            NativeWhisper.destroy(handle)
            throw exception
        }
        val oldWhisper = whisper
        whisper = handle
        activeModel = model
        // The old handle is destroyed only after the swap, so `whisper` never points at a freed
        // handle.
        if (oldWhisper != 0L) NativeWhisper.destroy(oldWhisper)
    }

    fun decode(samples: FloatArray, threads: Int, requestedLanguage: String? = null): List<TimedText> {
        // The language is chosen in this order: the model's fixed language, then "sk" for bundled
        // models, then the caller's request, then the stored UI preference.
        val language = activeModel.fixedLanguage
            ?: if (activeModel.bundled) "sk"
            else requestedLanguage ?: UiPreferences.read()["language"] as String
        // The native result is the bytes of a JSON array whose rows hold start, end and text, plus
        // an optional language.
        val rows = JSONArray(String(NativeWhisper.decodeLanguage(whisper, samples, threads, language)!!))
        return List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val start = row.getDouble("start")
            val end = row.getDouble("end")
            // A row without its own language uses the decode language for script normalization.
            val segmentLanguage = row.optString("language", language)
            TimedText(start, end, ChineseScript.normalize(row.getString("text"), segmentLanguage))
        }
    }

    fun segments(audio: FloatArray): List<OfflineSpeakerDiarizationSegment> {
        // Shorter input is zero-padded to 160,000 samples. Segments that start in the padding are
        // then dropped by comparing start×RATE with the original length, and the rest are sorted
        // by start.
        val padded = if (audio.size < 160_000) audio.copyOf(160_000) else audio
        return diarization.process(padded)
            .filter { it.start * RATE < audio.size }
            .sortedBy { it.start }
    }

    fun embedding(samples: FloatArray): FloatArray? {
        // Input under 19,200 samples gives null without creating a stream. The stream is released
        // in `finally`, even when compute throws.
        if (samples.size < 19_200) return null
        val stream = extractor.createStream()
        return try {
            stream.acceptWaveform(samples, RATE)
            stream.inputFinished()
            if (extractor.isReady(stream)) extractor.compute(stream) else null
        } finally {
            stream.release()
        }
    }

    fun close() {
        if (whisper != 0L) {
            NativeWhisper.destroy(whisper)
            whisper = 0
        }
        // The `isInitialized` checks cover a `load` that failed before these fields were set.
        if (::diarization.isInitialized) diarization.release()
        if (::extractor.isInitialized) extractor.release()
    }
}
