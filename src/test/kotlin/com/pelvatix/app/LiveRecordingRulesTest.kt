package com.pelvatix.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Leaves the app's files in target/restart-files for RestartRestoresLastSessionTest. */
@RunWith(RobolectricTestRunner::class)
class LiveRecordingRulesTest {
    @Test
    fun pausedAudioIsNotSavedAndWindowsAreReleasedWithOverlap() {
        val host = Host().start()
        fun state() = host.call("snapshot") as Map<*, *>
        host.call("startMicrophone", mapOf("windowSeconds" to 3)); host.pump(200)
        assertEquals(listOf(false, false, "", null), state().let { listOf(it["recording"], it["busy"], it["sessionId"], it["error"]) })

        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        host.call("selectModel", mapOf("id" to "whisper-tiny")); host.waitUntil { it["ready"] == true }
        host.microphone(Host.tones(300, 700), speed = 2.0)
        host.call("startMicrophone", mapOf("windowSeconds" to 3))
        host.waitUntil { it["seconds"] as Double >= 2.0 }
        host.call("togglePause"); host.pump(200)
        val paused = state()["seconds"]
        host.pump(1_500)
        assertEquals(paused, state()["seconds"])
        host.call("togglePause"); host.waitUntil { it["seconds"] as Double >= 9.0 }
        host.call("stop"); host.waitUntil { it["busy"] == false && it["recording"] == false }

        val files = RuntimeEnvironment.getApplication().filesDir
        val folder = File(files, "m0-sessions/${host.state["sessionId"]}")
        val report = JSONObject(File(folder, "report.json").readText())
        assertEquals(report.getDouble("seconds"), (File(folder, "audio.wav").length() - 44) / 32_000.0, 0.0)
        val windows = report.getJSONArray("asrEvents").let { a -> List(a.length()) { a.getJSONObject(it).run { getDouble("start") to getDouble("end") } } }
        assertEquals(0.0 to 3.0, windows[0])
        // Each window but the final one is 3 s long and ends at 3 + 2k s.
        assertTrue("$windows", windows.dropLast(1).all { (start, end) -> end - start == 3.0 && (end - 3.0) % 2.0 == 0.0 })
        host.close()
        File("target/restart-files").run { deleteRecursively(); files.copyRecursively(this) }
    }
}
