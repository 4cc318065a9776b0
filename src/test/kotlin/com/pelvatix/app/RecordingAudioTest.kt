/*
 * Records two tones without compression, then runs a compress job and compares the recording's
 * metadata before and after. The format must switch from wav to aac in audio.m4a, while
 * audioCreatedAtMs stays the same. Decoding the m4a back to PCM must give the same sample count as
 * the original wav. Cleanup must keep the decoded file while a SavedPcmWav reader has it open, and
 * delete it once the reader is closed.
 */
package com.pelvatix.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingAudioTest {
    @Test
    fun compressedAudioKeepsItsTimeAndDecodesToTheSameLengthUntilCleanedUp() {
        val host = Host().ready(mapOf("autoCompress" to false))
        val id = host.record(Host.tones(300, 700))
        val before = host.map("read", mapOf("id" to id))
        // 44 bytes of header are taken off, then the rest is divided by two bytes per sample.
        val samples = (File(MurmurLibrary.folder(id), "audio.wav").length() - 44) / 2
        host.waitFor(host.map("enqueueOperation", mapOf("kind" to "compress", "sessionId" to id))["id"], "completed")
        val after = host.map("read", mapOf("id" to id))
        val m4a = RecordingAudio.source(id)
        // audioBytes must equal the size of the m4a file on disk.
        assertEquals(listOf("wav", "audio.m4a", "aac", true, m4a.length(), before["audioCreatedAtMs"]),
            listOf(before["audioFormat"], m4a.name, after["audioFormat"], after["compressed"], after["audioBytes"], after["audioCreatedAtMs"]))
        // The pass-through muxer wrote the samples themselves.
        track(m4a, m4a.readBytes())
        val pcm = RecordingAudio.pcm(id)
        val open = SavedPcmWav(pcm)
        assertEquals(samples, open.sampleCount)
        // Cleanup is scheduled while the reader is open, and the file must still exist after 500
        // ms.
        RecordingAudio.scheduleCleanup(); Thread.sleep(500)
        assertTrue(pcm.isFile)
        open.close(); RecordingAudio.scheduleCleanup()
        // Once the reader is closed, a new cleanup must remove the file within 5 s.
        host.waitUntil(5_000) { !pcm.exists() }
        host.close()
    }
}
