/*
 * Builds WAV files byte by byte and checks which ones SavedPcmWav accepts. Only RIFF files with
 * 16-bit PCM at 16000 Hz mono are accepted, with fmt before data, whole samples, and a RIFF size
 * that matches the bytes present. Other chunks are skipped, and samples are read as floats.
 */
package com.pelvatix.app

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SavedPcmWavTest {
    /**
     * All WAV fields are little-endian.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
    private fun fmt(rate: Int = 16_000, channels: Int = 1) = "fmt " to le(16) {
        // The fields are format 1, channels, rate, byte rate, block align and 16 bits per sample.
        putShort(1); putShort(channels.toShort()); putInt(rate); putInt(rate * 2 * channels); putShort((2 * channels).toShort()); putShort(16)
    }
    private fun data(vararg samples: Short) = "data" to le(samples.size * 2) { samples.forEach(::putShort) }
    private fun wav(vararg chunks: Pair<String, ByteArray>, riff: String = "RIFF", missing: Int = 0): File {
        // Each chunk is written as its id, its size, its bytes and a zero pad byte when the size
        // is odd. For example, LIST with 3 bytes takes 12 bytes in the file.
        val body = chunks.fold("WAVE".toByteArray()) { all, (id, value) -> all + id.toByteArray() + le(4) { putInt(value.size) } + value + ByteArray(value.size % 2) }
        // missing makes the RIFF size claim more bytes than were written.
        return File.createTempFile("saved", ".wav").apply { writeBytes(riff.toByteArray() + le(4) { putInt(body.size + missing) } + body); deleteOnExit() }
    }

    @Test
    fun readsOnlyWhole16kMonoPcmSamplesAfterTheirFormat() {
        // The padded LIST chunk before fmt is skipped, and data holds three samples.
        SavedPcmWav(wav("LIST" to ByteArray(3), fmt(), data(16_384, -32_768, 0))).use {
            assertEquals(3L, it.sampleCount)
            // 16384 reads as 0.5 and -32768 as -1, so samples are divided by 32768. read(0, 2)
            // returns the first two samples.
            assertArrayEquals(floatArrayOf(0.5f, -1f), it.read(0, 2), 0f)
        }
        // The rejected cases, in order: a RIFX header, 44.1 kHz, stereo, data before fmt, a 3-byte
        // data chunk, empty data, a RIFF size 2 bytes too large, and no data chunk.
        listOf(wav(fmt(), data(1), riff = "RIFX"), wav(fmt(44_100), data(1)), wav(fmt(channels = 2), data(1, 1)), wav(data(1), fmt()),
            wav(fmt(), "data" to ByteArray(3)), wav(fmt(), data()), wav(fmt(), data(1), missing = 2), wav(fmt()),
        ).forEachIndexed { index, file -> assertThrows("$index", Exception::class.java) { SavedPcmWav(file) } }
    }
}
