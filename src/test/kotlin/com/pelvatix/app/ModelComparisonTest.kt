package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class ModelComparisonTest {
    private val host = Host().start()

    private fun finished(job: Any?): Map<String, Any?> {
        host.waitUntil { state -> (state["comparisonJob"] as Map<*, *>?)?.let { it["id"] == job && it["status"] in setOf("complete", "failed", "cancelled") } == true }
        return host.state["comparisonJob"] as Map<String, Any?>
    }

    @Test
    fun comparesRecordingAndSegmentAndCancels() {
        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        val id = host.record(Host.tones(300, 700))

        val job = host.call("compareModels", mapOf("id" to id, "models" to listOf("whisper-tiny")))
        assertEquals("complete", finished(job)["status"])
        val detail = host.call("detail", mapOf("id" to id)) as Map<String, Any?>
        val result = (detail["results"] as List<Map<String, Any?>>).single()
        assertEquals(job, (detail["lastJob"] as Map<*, *>)["id"])
        val text = host.call("comparisonText", mapOf("id" to id, "run" to result["id"])) as String
        assertTrue(text, text.contains("300hz") && text.contains("700hz"))

        val words = (host.call("read", mapOf("id" to id)) as Map<String, Any?>)["words"] as List<Map<String, Any?>>
        val ids = listOf((words.last()["id"] as Number).toLong())
        val selection = (host.call("segment", mapOf("id" to id, "ids" to ids)) as Map<String, Any?>)["selection"] as Map<String, Any?>
        val segmentJob = host.call("startSegment", mapOf("id" to id, "ids" to ids, "token" to selection["token"], "models" to listOf("whisper-tiny")))
        assertEquals("complete", finished(segmentJob)["status"])
        val run = ((host.call("segment", mapOf("id" to id, "ids" to ids)) as Map<String, Any?>)["results"] as List<Map<String, Any?>>).single()
        assertEquals("700hz", run["text"])
        val applied = host.call("applySegment", mapOf("id" to id, "run" to run["id"])) as Map<String, Any?>
        assertEquals(1, applied["editCount"])
        assertEquals(true, (applied["words"] as List<Map<String, Any?>>).last()["textEdited"])

        val cancelled = SavedComparisons.enqueue(id, listOf("whisper-tiny"), null)
        host.call("cancelComparison")
        assertEquals("cancelled", finished(cancelled)["status"])
        assertEquals(1, ((host.call("detail", mapOf("id" to id)) as Map<String, Any?>)["results"] as List<*>).size)
        host.close()
    }
}
