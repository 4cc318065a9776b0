package com.pelvatix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobControlTest {
    @Test
    fun runningAndQueuedJobsPauseResumeAndCancel() {
        val host = Host().ready(mapOf("autoCompress" to false, "autoTranscribe" to false))
        val ids = listOf("a", "b", "c").map { host.import(it, tones(16_000, *IntArray(12) { 300 + 400 * (it % 2) }, seconds = 19.5)) }
        val (running, paused, cancelled) = ids.map { host.map("enqueueOperation", mapOf("kind" to "transcribe", "sessionId" to it))["id"] }
        host.waitUntil { host.job(running)["stage"] == "speakers" }
        host.call("pauseJob", mapOf("id" to paused)); host.call("cancelJob", mapOf("id" to cancelled))
        host.waitFor(paused, "paused"); host.waitFor(cancelled, "cancelled")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the service redraws its notification
        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(27)
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Distinguishing voices… "))
        assertEquals(listOf("Pause", "Stop"), notification.actions.map { "${it.title}" })
        assertEquals("running", host.job(running)["status"])
        host.call("cancelJob", mapOf("id" to running)); host.waitFor(running, "cancelled")
        host.call("resumeJob", mapOf("id" to paused)); host.waitFor(paused, "completed")
        assertEquals(listOf(0, 12, 0), ids.map { host.words(it).size })
        host.close()
    }
}
