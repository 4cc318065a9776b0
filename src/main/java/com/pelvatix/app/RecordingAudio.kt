/*
 * Keeps track of where a session's audio lives and how it is read. source gives the file to play.
 * pcm gives a PCM WAV: the recorded WAV while it exists, otherwise a decode of the AAC file cached
 * under the cache directory. Readers wrap their use in openPcm and closePcm, and the per-path open
 * count lets clearCache skip decodes that are still in use. compress turns the WAV into AAC and
 * deletes the WAV only after the output has been checked and renamed into place. pcm, openPcm,
 * closePcm and clearCache share the open map under the object's lock.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors

/**
 * A session's audio: audio.wav (16 kHz mono PCM16) until it is compressed to audio.m4a (AAC), and
 * decodes of compressed audio cached for the engines until nothing holds them open.
 */
object RecordingAudio {
    /**
     * Number of open readers per cached file path; a path stays in the map only while its count is
     * above zero.
     */
    private val open = HashMap<String, Int>()
    private val cleaner = Executors.newSingleThreadExecutor()
    /**
     * Declared as a getter, so the directory is resolved from the library's context on each use
     * rather than when the object is first loaded.
     */
    private val cache get() = File(MurmurLibrary.context.cacheDir, "recording-pcm")

    private fun wav(id: String) = File(MurmurLibrary.folder(id), "audio.wav")
    private fun compressed(id: String) = File(MurmurLibrary.folder(id), "audio.m4a")

    /**
     * Prefers the compressed file and otherwise returns the WAV path even if that file does not
     * exist, so callers must check isFile themselves.
     */
    fun source(id: String): File = compressed(id).takeIf { it.isFile } ?: wav(id)

    /**
     * Synchronized, so two callers cannot decode the same session into the same .part file at the
     * same time.
     */
    @Synchronized
    fun pcm(id: String): File {
        val wav = wav(id)
        if (wav.isFile) return wav
        // Decodes are cached by session id, so a second call returns the existing file without
        // decoding again.
        val decoded = File(cache, "$id.wav")
        if (!decoded.isFile) {
            // Decoding writes to a .part file that is renamed only on success, so an interrupted
            // decode never leaves a partial file under the final name; the finally deletes the
            // .part in every case, and after a successful rename there is nothing left to delete.
            val part = File(cache, "$id.wav.part").apply { parentFile!!.mkdirs() }
            try {
                MurmurAudio.decode(MurmurLibrary.context, Uri.fromFile(compressed(id)), part, {}, {})
                check(part.renameTo(decoded)) { "Zvuk sa nepodarilo pripraviť." }
            } finally { part.delete() }
        }
        return decoded
    }

    @Synchronized
    fun openPcm(file: File): RandomAccessFile {
        val input = RandomAccessFile(file, "r")
        // The count is raised only after the file has opened without throwing, and the same path
        // can be held by several readers at once.
        open[file.path] = (open[file.path] ?: 0) + 1
        return input
    }

    @Synchronized
    fun closePcm(file: File) {
        // A close without a matching open gives a count of zero or less, which simply removes the
        // entry.
        val count = (open[file.path] ?: 0) - 1
        if (count > 0) open[file.path] = count else open.remove(file.path)
    }

    /**
     * Encodes audio.wav to AAC in an MP4 container, checks that every sample was encoded and the
     * output reaches the recording's end, keeps the WAV's time, and only then removes audio.wav.
     */
    fun compress(id: String, cancelled: () -> Unit, progress: (Double) -> Unit) {
        val wav = wav(id)
        // If the WAV is gone and the m4a exists, the audio is already compressed, so running the
        // job again does nothing.
        if (!wav.isFile && compressed(id).isFile) return
        val part = File(MurmurLibrary.folder(id), "audio.m4a.part")
        var codec: MediaCodec? = null
        try {
            SavedPcmWav(wav).use { input ->
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                    // The output is 48 kbit/s AAC-LC, mono at the recording rate.
                    setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                }
                val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also { codec = it }
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.start()
                val muxer = MediaMuxer(part.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                var track = -1
                var offset = 0L
                var lastUs = -1L
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                try {
                    while (!outputDone) {
                        cancelled()
                        if (!inputDone) {
                            val index = encoder.dequeueInputBuffer(10_000)
                            if (index >= 0) {
                                val buffer = encoder.getInputBuffer(index)!!
                                // Each input buffer takes the smallest of three limits: the
                                // samples left, what fits in the buffer at 2 bytes per sample, and
                                // 16,000 samples, which is one second at 16 kHz.
                                val count = minOf(input.sampleCount - offset, buffer.capacity() / 2L, 16_000L)
                                if (count <= 0) {
                                    // Once every sample is queued, an empty buffer flagged
                                    // end-of-stream is sent, timestamped just past the last
                                    // sample.
                                    encoder.queueInputBuffer(index, 0, 0, offset * 1_000_000 / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    input.read(offset, offset + count).forEach {
                                        // Float samples are scaled to 16-bit and clamped, so 1.0
                                        // gives 32768 and is clamped to 32767; each value is
                                        // written little-endian, low byte first.
                                        val value = (it * 32768f).toInt().coerceIn(-32768, 32767)
                                        buffer.put((value and 255).toByte()); buffer.put((value shr 8).toByte())
                                    }
                                    // The timestamp is that of the buffer's first sample: an
                                    // offset of 32,000 at 16 kHz gives 2,000,000 µs.
                                    encoder.queueInputBuffer(index, 0, (count * 2).toInt(), offset * 1_000_000 / RATE, 0)
                                    offset += count
                                    progress(offset.toDouble() / input.sampleCount)
                                }
                            }
                        }
                        val index = encoder.dequeueOutputBuffer(info, 10_000)
                        // The muxer track is added once, from the encoder's output format. This
                        // happens either when the encoder announces a format change or at the
                        // first output buffer if that comes first.
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && track < 0) {
                            track = muxer.addTrack(encoder.outputFormat); muxer.start()
                        } else if (index >= 0) {
                            if (track < 0) { track = muxer.addTrack(encoder.outputFormat); muxer.start() }
                            // Codec-config buffers carry setup data that the muxer already has
                            // from the format, so only real audio is written; lastUs keeps the
                            // latest written timestamp for the completeness check.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                muxer.writeSampleData(track, encoder.getOutputBuffer(index)!!, info)
                                lastUs = maxOf(lastUs, info.presentationTimeUs)
                            }
                            // The loop ends only when the encoder itself flags end of stream,
                            // after it has flushed everything that was queued.
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            encoder.releaseOutputBuffer(index, false)
                        }
                    }
                } finally {
                    // The muxer is stopped only if a track was started, any failure in stop is
                    // ignored, and release always runs.
                    runCatching { if (track >= 0) muxer.stop() }; muxer.release()
                }
                // The encoder must have taken every sample and written output up to the last
                // second of the recording.
                check(offset == input.sampleCount && part.length() > 0 && lastUs >= (input.seconds - 1.0) * 1_000_000) {
                    "Komprimovaný zvuk nie je úplný. Pôvodný zvuk zostal uložený."
                }
            }
            // Gives the m4a the WAV's modification time, which info reports as the time the audio
            // was created.
            part.setLastModified(wav.lastModified())
            // The rename happens before the WAV is deleted, so at every step one complete copy of
            // the audio is on disk.
            check(part.renameTo(compressed(id))) { "Komprimovaný zvuk sa nepodarilo uložiť." }
            wav.delete()
            MurmurJobs.libraryChanged()
        } finally {
            // The encoder is stopped and released even after a failure or a cancellation, and any
            // leftover .part file is removed.
            codec?.let { runCatching { it.stop() }; it.release() }
            part.delete()
        }
    }

    fun automatic(id: String, cancelled: () -> Unit = {}, progress: (Double) -> Unit = {}) {
        // Compresses only when the saved autoCompress preference is exactly true; a missing key
        // skips compression.
        if (UiPreferences.read()["autoCompress"] == true) compress(id, cancelled, progress)
    }

    /**
     * Reports on whichever file source picks. With no audio file, the folder's modification time
     * is used as the creation time, the format is null and the size is 0.
     */
    fun info(id: String): Map<String, Any?> {
        val file = source(id)
        val exists = file.isFile
        return mapOf(
            "audioCreatedAtMs" to if (exists) file.lastModified() else MurmurLibrary.folder(id).lastModified(),
            "audioFormat" to if (!exists) null else if (file.name.endsWith(".m4a")) "aac" else "wav",
            "audioBytes" to if (exists) file.length() else 0L,
            "compressed" to (exists && file.name.endsWith(".m4a")),
        )
    }

    /** Removes cached decodes that nothing holds open, off the caller's thread. */
    fun scheduleCleanup() { cleaner.execute { clearCache(false) } }

    /**
     * With all set to true, every cached decode is removed, even ones held open; otherwise only
     * paths with no open reader are deleted.
     */
    @Synchronized
    fun clearCache(all: Boolean) {
        cache.listFiles().orEmpty().filter { all || it.path !in open }.forEach { it.delete() }
    }
}
