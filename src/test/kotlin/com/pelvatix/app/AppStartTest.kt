/*
 * Starts the app in a test host and checks that a snapshot call on the app channel answers with
 * whisper-tiny as the active model and no recording in progress, and that the state stream
 * delivers an event listing at least three models.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityAnswersOnTheAppChannelAndStreamsState() {
        val host = Host().start()
        @Suppress("UNCHECKED_CAST")
        val snapshot = host.call("snapshot") as Map<String, Any?>
        assertEquals("whisper-tiny", snapshot["activeModelId"])
        assertEquals(false, snapshot["recording"])
        val event = host.waitUntil { it.containsKey("models") }
        assertTrue((event["models"] as List<*>).size >= 3)
        host.close()
    }
}
