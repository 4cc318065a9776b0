/*
 * Runs the trim, removeSilence and translate jobs on an imported 11 s recording of two tones and
 * checks each result's title, length and words, and that editing a word drops its translation.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditJobsTest {
    /** Runs a queued edit and reads the recording it made. */
    private fun Host.run(method: String, arguments: Map<String, Any?>): Map<String, Any?> {
        // Enqueues the job, waits for it to complete, then reads the recording it made, named by
        // featureSessionId in the state.
        waitFor(map(method, arguments)["id"], "completed")
        return map("read", mapOf("id" to state["featureSessionId"]))
    }
    private fun Map<String, Any?>.german() = (this["translations"] as Map<*, *>)["de"] as Map<*, *>

    @Test
    fun trimRemoveSilenceAndTranslateMakeTheirResults() {
        val host = Host().ready(mapOf("autoCompress" to false))
        val id = host.import("Porada", tones(16_000, 300, 700))
        // 5.5 to 10.5 s is 5 s lying within the second tone, so only "700hz" remains.
        val trimmed = host.run("trim", mapOf("id" to id, "start" to 5.5, "end" to 10.5))
        // An end within the 0.01 s slack past the 11 s recording is read up to the file's end.
        assertEquals(1.0, (host.run("trim", mapOf("id" to id, "start" to 10.0, "end" to 11.005))["seconds"] as Number).toDouble(), 0.0)
        val cut = host.run("removeSilence", mapOf("id" to id))
        assertEquals(listOf("Porada · výrez", 5.0, listOf("700hz")), listOf(trimmed["title"], (trimmed["seconds"] as Number).toDouble(), host.words(trimmed["sessionId"] as String)))
        // Silence removal keeps both tones and leaves between 10 and 10.9 of the 11 seconds.
        assertEquals(listOf("Porada · bez ticha", true, listOf("300hz", "700hz")), listOf(cut["title"], (cut["seconds"] as Number).toDouble() in 10.0..10.9, host.words(cut["sessionId"] as String)))
        val translated = host.run("translate", mapOf("id" to id, "source" to "en", "target" to "de")).german()
        assertEquals(listOf("[de] 300hz", "[de] 700hz"), listOf(translated["1"], translated["2"]))
        host.call("text", mapOf("id" to id, "ids" to listOf(1), "replacement" to "hello"))
        // Replacing word 1's text removes its German line while word 2's stays.
        assertEquals(listOf(null, "[de] 700hz"), host.map("read", mapOf("id" to id)).german().let { listOf(it["1"], it["2"]) })
        host.close()
    }
}
