package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRecordingTest {
    @Test
    fun twoAlternatingTonesGiveWordsNamingBothAndTwoSpeakers() {
        val host = Host().start()
        val id = host.record(Host.tones(300, 700))
        @Suppress("UNCHECKED_CAST")
        val words = (host.call("read", mapOf("id" to id)) as Map<String, Any?>)["words"] as List<Map<String, Any?>>
        assertTrue(words.any { it["text"] == "300hz" } && words.any { it["text"] == "700hz" })
        assertEquals(setOf(0, 1), words.map { it["speaker"] as Int }.filter { it >= 0 }.toSet())
        host.close()
    }
}
