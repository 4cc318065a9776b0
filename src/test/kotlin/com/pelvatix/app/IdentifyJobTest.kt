/*
 * Checks that an identify job gives the two tones' words speakers 0 and 1 after an import with
 * automatic speakers off left both at -1.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentifyJobTest {
    @Test
    fun identifyGivesTheWordsTheSpeakersHeardInTheAudio() {
        val host = Host().ready(mapOf("autoCompress" to false, "autoSpeakers" to false))
        val id = host.import("a", tones(16_000, 300, 700, seconds = 19.5))
        assertEquals(listOf(-1, -1), host.words(id, "speaker"))
        host.waitFor(host.map("enqueueOperation", mapOf("kind" to "identify", "sessionId" to id))["id"], "completed")
        // The words' text is unchanged by identification.
        assertEquals(listOf("300hz", "700hz"), host.words(id))
        assertEquals(listOf(0, 1), host.words(id, "speaker"))
        host.close()
    }
}
