/*
 * Converts audio to mono 16-bit PCM WAV files and derives new recordings from saved ones. decode
 * turns any supported audio track into such a file, trim copies a time window of a saved
 * recording, and removeSilence keeps only the spans that Inference reports as speech. Each writer
 * first fills a 44-byte zero placeholder, then streams the sample data, and only after the stream
 * is closed calls header to fill in the real header. trim and removeSilence each create a new
 * session folder with a report.json, register it, set a derived title and may queue transcription.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object MurmurAudio {
    // Writes a 44-byte header for 16 kHz mono 16-bit PCM over the placeholder at the start of the file.
    fun header(file: File) {
        // data is the PCM payload size in bytes; the check rejects an empty payload and caps its
        // size below 2^32. toInt keeps the low 32 bits, which WAV readers treat as unsigned.
        val data = file.length() - 44
        require(data > 0 && data < 4294967280L)
        val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // Field order: RIFF size, fmt chunk size 16, format 1 (integer PCM), 1 channel, RATE, byte
        // rate 32000 (2 bytes per mono frame), block align 2, 16 bits per sample.
        buffer.put("RIFF".toByteArray()).putInt((36 + data).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.toInt())
        // Mode "rw" starts writing at offset 0 and does not truncate, so only the placeholder
        // bytes are replaced.
        RandomAccessFile(file, "rw").use { it.write(buffer.array()) }
    }

    // Decodes the first audio track, downmixes to mono and resamples to 16 kHz 16-bit PCM by linear interpolation.
    fun decode(context: Context, uri: Uri, output: File, cancelled: () -> Unit, progress: (Double) -> Unit) {
        // The finally block releases the extractor and decoder even when setup, decoding or
        // cancellation throws.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with audio/ is used; if there is none,
            // decoding fails with an error.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("Súbor neobsahuje podporovanú zvukovú stopu.")
            extractor.selectTrack(track)
            val sourceFormat = extractor.getTrackFormat(track)
            // Duration is in microseconds and feeds only the progress callback; 0 turns progress
            // reporting off.
            val duration = if (sourceFormat.containsKey(MediaFormat.KEY_DURATION)) sourceFormat.getLong(MediaFormat.KEY_DURATION) else 0L
            codec = MediaCodec.createDecoderByType(sourceFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(sourceFormat, null, null, 0)
            codec.start()
            // These container values are provisional; the decoder's output-format event replaces
            // them, together with the encoding.
            var inputRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var outputFrames = 0L
            // previous holds the last mono input value, and nextSample holds the fractional
            // input-frame position of the next output sample.
            var previous = 0f
            var nextSample = 0.0
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            FileOutputStream(output).buffered().use { out ->
                out.write(ByteArray(44))
                while (!outputDone) {
                    // The callback returns nothing, so it can only stop decoding by throwing.
                    cancelled()
                    if (!inputDone) {
                        // The 10 ms timeouts let one loop alternate between feeding input and
                        // draining output without blocking on either side.
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val buffer = codec.getInputBuffer(i)!!
                            val size = extractor.readSampleData(buffer, 0)
                            // A negative size means the track has no more samples, so an empty
                            // end-of-stream buffer is queued exactly once.
                            if (size < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0); extractor.advance() }
                        }
                    }
                    val i = codec.dequeueOutputBuffer(info, 10_000)
                    // Only 16-bit integer or float PCM output is accepted; any other encoding
                    // stops decoding.
                    if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val format = codec.outputFormat
                        inputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                        require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) { "Nepodporované PCM kódovanie." }
                    } else if (i >= 0) {
                        // Little-endian order is needed for getShort and getFloat, and the limits
                        // keep reads inside this buffer's valid bytes.
                        val buffer = codec.getOutputBuffer(i)!!.order(ByteOrder.LITTLE_ENDIAN)
                        buffer.position(info.offset); buffer.limit(info.offset + info.size)
                        val sampleBytes = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                        // Skip frames that lie before time zero (decoder priming).
                        if (info.presentationTimeUs < 0) {
                            // The number of frames to drop is ceil(rate × |pts| / 1e6), capped at
                            // the frames present. At 48000 Hz and pts −21333 µs, that gives 1024
                            // frames.
                            val discard = minOf(buffer.remaining() / (channels * sampleBytes), ((inputRate * -info.presentationTimeUs + 999_999) / 1_000_000).toInt())
                            buffer.position(buffer.position() + discard * channels * sampleBytes)
                        }
                        val pcm = ByteArrayOutputStream()
                        // Each pass reads one frame and averages its channels to mono. Float
                        // samples are used as they are, and shorts are scaled into [−1, 1).
                        while (buffer.remaining() >= channels * sampleBytes) {
                            var sum = 0f
                            repeat(channels) {
                                sum += if (encoding == AudioFormat.ENCODING_PCM_FLOAT) buffer.float else buffer.short / 32768f
                            }
                            val current = sum / channels
                            // The first frame seeds previous, so the output does not ramp up from
                            // silence.
                            if (outputFrames == 0L) previous = current
                            // outputFrames counts input frames read so far. Every output position
                            // up to it is interpolated between input frames k−1 and k. At 8000 Hz
                            // the step is 0.5: frame 1 emits position 0.5 (the midpoint) and then
                            // 1.0 (the current value).
                            while (nextSample <= outputFrames) {
                                val fraction = (nextSample - (outputFrames - 1)).coerceIn(0.0, 1.0).toFloat()
                                // The value is scaled by 32767, rounded and clamped to the 16-bit
                                // range before being written.
                                val value = ((previous + (current - previous) * fraction) * 32767f).roundToInt()
                                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                // Written low byte first, as WAV requires.
                                pcm.write(value and 255); pcm.write((value shr 8) and 255)
                                nextSample += inputRate / RATE.toDouble()
                            }
                            previous = current
                            outputFrames += 1
                        }
                        out.write(pcm.toByteArray())
                        // The buffer flagged end-of-stream is still written before the loop ends.
                        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(i, false)
                        if (duration > 0) progress((info.presentationTimeUs.toDouble() / duration).coerceIn(0.0, 1.0))
                        // Dividing input frames by the input rate gives seconds; 86400 seconds is
                        // the 24-hour limit.
                        require(outputFrames.toDouble() / inputRate <= 86_400.0) { "Import je obmedzený na 24 hodín." }
                    }
                }
            }
            // Runs after use has closed the stream, so the file length includes every buffered
            // byte.
            header(output)
        } finally {
            // stop is wrapped in runCatching so that release still runs when stop throws.
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }

    fun trim(id: String, start: Double, end: Double): String {
        // start must be finite and non-negative, and end must be finite and after start.
        require(start.isFinite() && end.isFinite() && start >= 0 && end > start)
        val source = SavedComparisons.store.audio(id)
        // Duration in seconds is the number of payload bytes / 32000; end may overshoot it by at
        // most 0.01 s.
        require(end <= (source.length() - 44) / 32_000.0 + 0.01)
        val newId = UUID.randomUUID().toString()
        val folder = MurmurLibrary.folder(newId).apply { mkdirs() }
        val output = folder.resolve("audio.wav")
        RandomAccessFile(source, "r").use { input ->
            input.seek(44L + (start * RATE).toLong() * 2)
            FileOutputStream(output).use { out ->
                out.write(ByteArray(44))
                val buffer = ByteArray(65_536)
                // The slack can reach past the data, so reading stops at the end of the file.
                var remaining = (((end - start) * RATE).toLong() * 2).coerceAtMost(input.length() - input.filePointer)
                // Copies in 64 KiB blocks and checks for cancellation before each block.
                while (remaining > 0) {
                    MurmurJobs.checkCancelled()
                    val read = minOf(remaining, buffer.size.toLong()).toInt()
                    input.readFully(buffer, 0, read)
                    out.write(buffer, 0, read); remaining -= read
                }
            }
        }
        // header rejects empty data, so a window shorter than one frame fails here.
        header(output)
        // The new report starts with empty words, names and speaker intervals; seconds is derived
        // from the written bytes.
        MurmurLibrary.writeJson(folder.resolve("report.json"), JSONObject()
            .put("sessionId", newId).put("inputMode", "trim").put("seconds", ((output.length() - 44) / 32_000.0))
            .put("words", JSONArray()).put("names", JSONObject()).put("speakerIntervals", JSONArray()))
        RecordingEdits.register(newId)
        // The title is the source title, or a default if there is none, plus a suffix, cut to 120
        // characters.
        RecordingEdits.title(newId, ((MurmurLibrary.read(id)["title"] as? String ?: "Nahrávka") + " · výrez").take(120))
        // Transcription is queued only when the preference is exactly true.
        if (UiPreferences.read()["autoTranscribe"] == true) MurmurJobs.transcribe(newId)
        return newId
    }

    fun removeSilence(id: String): String {
        val source = SavedComparisons.store.audio(id)
        val ranges = mutableListOf<LongRange>()
        // close runs in finally, even after cancellation or a failed load.
        val inference = Inference(MurmurLibrary.context)
        try {
            // Progress while loading is forwarded with a null fraction.
            inference.load { MurmurJobs.progress(it, null) }
            SavedPcmWav(source).use { input ->
                val chunkFrames = 10L * RATE
                var offset = 0L
                while (offset < input.sampleCount) {
                    MurmurJobs.checkCancelled()
                    val end = minOf(offset + chunkFrames, input.sampleCount)
                    // Speech segments are padded by 0.2 s on each side and merged when they touch.
                    inference.segments(input.read(offset, end)).forEach { segment ->
                        val start = max((segment.start * RATE).toLong() + offset - 3_200L, 0L)
                        // Padding is clamped to the recording, so stop never passes sampleCount.
                        val stop = min((segment.end * RATE).toLong() + offset + 3_200L, input.sampleCount)
                        if (stop > start) {
                            // Chunks arrive in order, so ranges stay sorted. A range starting at
                            // or before one past the last end extends that range instead of being
                            // added, which also joins speech split at a chunk boundary. For
                            // example, 0 until 16000 followed by a start of 16000 gives a single
                            // range.
                            ranges.lastOrNull()?.takeIf { start <= it.last + 1 }?.let {
                                ranges[ranges.lastIndex] = it.first until max(stop, it.last + 1)
                            } ?: ranges.add(start until stop)
                        }
                    }
                    offset = end
                    MurmurJobs.progress("Hľadám rečové úseky…", offset.toDouble() / input.sampleCount)
                }
            }
        } finally { inference.close() }
        // Fails before any new folder or file is created.
        if (ranges.isEmpty()) error("V zvuku sa nenašla reč. Pôvodná nahrávka zostala uložená.")
        val newId = UUID.randomUUID().toString()
        val folder = MurmurLibrary.folder(newId).apply { mkdirs() }
        val output = folder.resolve("audio.wav")
        // If anything fails after the output file exists, it is deleted and the exception is
        // rethrown.
        try {
            RandomAccessFile(source, "r").use { input ->
                FileOutputStream(output).use { out ->
                    out.write(ByteArray(44))
                    val buffer = ByteArray(65_536)
                    ranges.forEach { range ->
                        input.seek(44L + range.first * 2)
                        // LongRange.last is inclusive, hence the +1: 0 until 16000 gives 32000
                        // bytes.
                        var remaining = (range.last - range.first + 1) * 2
                        while (remaining > 0) {
                            MurmurJobs.checkCancelled()
                            val read = minOf(remaining, buffer.size.toLong()).toInt()
                            input.readFully(buffer, 0, read)
                            out.write(buffer, 0, read); remaining -= read
                        }
                    }
                }
            }
            header(output)
            MurmurLibrary.writeJson(folder.resolve("report.json"), JSONObject()
                .put("sessionId", newId).put("inputMode", "remove-silence").put("seconds", ((output.length() - 44) / 32_000.0))
                .put("sourceSessionId", id).put("sourceRanges", JSONArray(ranges.map { listOf(it.first, it.last + 1) }))
                .put("words", JSONArray()).put("names", JSONObject()).put("speakerIntervals", JSONArray()))
            RecordingEdits.register(newId)
            RecordingEdits.title(newId, ((MurmurLibrary.read(id)["title"] as? String ?: "Nahrávka") + " · bez ticha").take(120))
        } catch (e: Exception) {
            output.delete()
            throw e
        }
        // Queued outside the try block, so a failure here does not delete the finished output.
        if (UiPreferences.read()["autoTranscribe"] == true) MurmurJobs.transcribe(newId)
        return newId
    }
}
