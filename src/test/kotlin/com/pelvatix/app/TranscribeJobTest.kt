/*
 * Imports eight alternating tones, each tone with its gap making one 20 s chunk. The test starts
 * transcription and pauses it once the speakers stage shows progress. The checkpoint must then sit
 * on a chunk boundary. After resuming, progress must not start over, the words and speakers must
 * come out right, and the checkpoint file must be deleted.
 */
package com.pelvatix.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscribeJobTest {
    @Test
    fun pausedTranscriptionResumesAtTheNextChunk() {
        val host = Host().ready(mapOf("autoCompress" to false, "autoTranscribe" to false))
        // The frequencies alternate 300, 700, 300, … Hz.
        val hz = IntArray(8) { 300 + 400 * (it % 2) }
        val id = host.import("a", tones(16_000, *hz, seconds = 19.5)) // a tone and its gap fill a 20 s chunk
        val task = host.map("enqueueOperation", mapOf("kind" to "transcribe", "sessionId" to id))["id"]
        // The pause is sent only after the speakers stage has made progress, so some chunks are
        // already done.
        host.waitUntil { host.job(task).let { it["stage"] == "speakers" && it["progress"] as Double > 0 } }
        host.call("pauseJob", mapOf("id" to task)); host.waitFor(task, "paused")
        val resumeAt = JSONObject(MurmurJobs.checkpointFile(id).readText()).getLong("diarSample")
        // 320000 samples is one 20 s chunk at 16000 Hz. The checkpoint must be a whole number of
        // chunks, past the first and before the end of all eight.
        assertTrue("$resumeAt", resumeAt % 320_000 == 0L && resumeAt in 1 until 8 * 320_000)
        host.call("resumeJob", mapOf("id" to task))
        var earliest = 1.0
        host.waitUntil { host.job(task).let { if (it["stage"] == "speakers") earliest = minOf(earliest, it["progress"] as Double); it["status"] == "completed" } }
        // After resuming, the speakers progress must never fall below the share already saved in
        // the checkpoint.
        assertTrue(earliest >= resumeAt / (8 * 320_000.0))
        assertEquals(hz.map { "${it}hz" }, host.words(id))
        // Each tone becomes a word named after its frequency, and the speakers alternate 0 and 1
        // in step with the tones.
        assertEquals(List(8) { it % 2 }, host.words(id, "speaker"))
        assertTrue(!MurmurJobs.checkpointFile(id).exists())
        host.close()
    }
}
