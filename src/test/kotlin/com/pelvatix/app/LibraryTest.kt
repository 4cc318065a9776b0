package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun searchReadMetadataAndTrashThroughTheChannel() {
        val host = Host().start()
        fun call(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments))
        call("savePreferences", "values" to mapOf("autoCompress" to false))
        val id = host.record(Host.tones(300, 700))
        fun list(query: String) = (call("list", "query" to query) as List<Map<*, *>>)
        call("metadata", "id" to id, "updates" to mapOf("favorite" to true, "note" to "Schôdza v Žiline", "callerNumber" to "+421 905 123 456", "locationLabel" to " Nitra ", "participants" to listOf("p-1")))
        assertThrows(HostError::class.java) { call("metadata", "id" to id, "updates" to mapOf("favorite" to false, "color" to "red")) }
        val saved = call("read", "id" to id) as Map<*, *>
        assertEquals(listOf(true, "+421905123456", listOf("+421905123456"), "Nitra", listOf("p-1")),
            listOf("favorite", "callerNumber", "phoneNumbers", "locationLabel", "participants").map(saved::get))
        assertEquals((saved["words"] as List<Map<*, *>>).joinToString(" ") { it["text"] as String }, list("700HZ").single()["preview"])
        assertEquals(listOf(listOf(id), emptyList()), listOf(" ziline", "900hz").map { query -> list(query).map { it["id"] } })

        // While another recording runs the queue waits, so the paused task stays unfinished.
        host.microphone(Host.tones(300, seconds = 1.0), speed = 2.0)
        call("startMicrophone", "windowSeconds" to 3)
        // Stopped only once the session has begun; an earlier stop leaves it to begin after the wait.
        host.waitUntil { it["busy"] == true }
        val task = (call("enqueueOperation", "kind" to "compress", "sessionId" to id) as Map<*, *>)["id"]
        call("pauseJob", "id" to task)
        call("stop"); host.waitUntil { it["busy"] == false && it["recording"] == false }
        assertEquals(true, assertThrows(HostError::class.java) { call("trash", "id" to id) }.message?.contains("vo fronte"))
        call("cancelJob", "id" to task)
        call("trash", "id" to id)
        assertEquals(listOf(host.state["sessionId"]), list("").map { it["id"] })
        host.close()
    }
}
