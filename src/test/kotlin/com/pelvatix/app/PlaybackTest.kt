/*
 * Checks playback by sending method calls through Host and polling playbackStatus until a
 * condition holds. The calls run in one sequence on one recording of a 300 Hz tone: a play bounded
 * to 1.0–2.5 s, then an open-ended play with pause, seek and speed changes, then stop. Polling
 * means each check allows for timing drift instead of depending on callbacks. The last part shows
 * that play is refused while the microphone is recording, and that the host goes idle again before
 * closing.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Test
    fun playStopsAtTheEndAndTheControlsSteerThePlayer() {
        val host = Host().start()
        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        val id = host.record(Host.tones(300))
        @Suppress("UNCHECKED_CAST")
        fun status() = host.call("playbackStatus") as Map<String, Any?>
        // Polls for up to 2.5 s of wall-clock time and returns the first status that meets the
        // condition. On timeout, the error includes the latest status so a failing run shows where
        // playback was.
        fun waitFor(condition: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
            val deadline = System.currentTimeMillis() + 2_500
            while (System.currentTimeMillis() < deadline) status().let { if (condition(it)) return it }
            error("Timed out; playback: ${status()}")
        }
        host.call("play", mapOf("id" to id, "start" to 1.0, "end" to 2.5))
        // The position seen when playing first reads true must be within 0.15 s of the requested
        // start of 1.0.
        assertEquals(1.0, (waitFor { it["playing"] == true }["position"] as Double), 0.15)
        // Reaching the bounded end stops playback by itself and leaves the position exactly on the
        // end, 2.5; only these two keys are compared.
        assertEquals(mapOf("playing" to false, "position" to 2.5), waitFor { it["playing"] == false }.filterKeys { it == "playing" || it == "position" })

        host.call("play", mapOf("id" to id, "start" to 0.0, "end" to null))
        waitFor { it["playing"] == true }
        host.call("pausePlayback")
        waitFor { it["playing"] == false }
        // After the pause settles, the position is sampled 200 ms later and again after another
        // 300 ms, and must not move at all (zero tolerance).
        host.pump(200)
        val paused = status()["position"] as Double
        host.pump(300)
        assertEquals(paused, status()["position"] as Double, 0.0)
        // Seeking while paused moves the position to exactly 3.0 but does not start playback.
        host.call("seek", mapOf("seconds" to 3.0))
        host.pump(300)
        assertEquals(listOf(false, 3.0), status().let { listOf(it["playing"], it["position"]) })
        // A second pausePlayback while paused resumes playback, which is why the next wait is for
        // playing to become true.
        host.call("pausePlayback")
        waitFor { it["playing"] == true }
        host.call("seek", mapOf("seconds" to 4.0))
        waitFor { (it["position"] as Double) >= 4.0 }
        host.call("speed", mapOf("value" to 0.5))
        // A speed of 0.5 is accepted, but 2.5 is rejected with a HostError.
        assertThrows(HostError::class.java) { host.call("speed", mapOf("value" to 2.5)) }
        host.call("stopPlayback")
        // After stopPlayback the status holds only playing=false, with no position key left in it.
        assertEquals(mapOf("playing" to false), waitFor { it["playing"] == false })

        host.microphone(ShortArray(16_000))
        host.call("startMicrophone", mapOf("windowSeconds" to 3))
        // With the microphone window running, play must fail with exactly this code and catalog
        // message.
        val refused = assertThrows(HostError::class.java) { host.call("play", mapOf("id" to id, "start" to 0.0, "end" to null)) }
        assertEquals("VOIMEM_FAILED: Pred prehrávaním ukonči záznam.", refused.message)
        host.call("stop")
        // Closing waits until the host is neither busy nor recording, so the microphone session
        // has fully ended.
        host.waitUntil { it["busy"] == false && it["recording"] == false }
        host.close()
    }
}
