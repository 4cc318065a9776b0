/*
 * Copies the files saved under target/restart-files into this app's filesDir, then reads the word
 * texts of the one saved session from its report.json. A fresh Host must restore that session into
 * its state, with the same words in the same order.
 */
package com.pelvatix.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new app, in a new JVM, on the files that LiveRecordingRulesTest (run first by name) left. */
@RunWith(RobolectricTestRunner::class)
class RestartRestoresLastSessionTest {
    @Test
    fun theLastCompletedSessionIsRestoredIntoTheState() {
        val saved = File("target/restart-files")
        // The failure message names the test that has to run first to produce these files.
        assertTrue("$saved is missing: run LiveRecordingRulesTest first", File(saved, "m0-sessions").isDirectory)
        saved.copyRecursively(RuntimeEnvironment.getApplication().filesDir, overwrite = true)
        // single() requires exactly one saved session folder; with none or several, the test
        // throws here.
        val folder = File(saved, "m0-sessions").listFiles()!!.single()
        val words = JSONObject(File(folder, "report.json").readText()).getJSONArray("words").let { a -> List(a.length()) { a.getJSONObject(it)["text"] } }
        val host = Host().start()
        val state = host.waitUntil { it["sessionId"] == folder.name }
        // Without this check, an empty report and an empty restored state would pass as equal.
        assertTrue(words.isNotEmpty())
        assertEquals(words, (state["words"] as List<Map<*, *>>).map { it["text"] })
        host.close()
    }
}
