/*
 * Drives the correction calls through Host on a recorded pair of tones, then checks that read and
 * list show the text, delete, speaker, rename and title edits and that only the newest edit can be
 * undone.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorrectionsTest {
    @Test
    fun editsShowInReadAndListAndOnlyTheNewestUndoes() {
        val host = Host().start()
        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        val id = host.record(Host.tones(300, 700))
        fun edit(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf("id" to id, *arguments))
        fun read() = edit("read") as Map<*, *>
        fun fails(method: String, vararg arguments: Pair<String, Any?>) = assertThrows(HostError::class.java) { edit(method, *arguments) }
        val ids = (read()["words"] as List<Map<*, *>>).map { (it["id"] as Number).toLong() }
        edit("text", "ids" to ids.subList(1, 3), "replacement" to " Dobrý deň ")
        val textEdit = read()["lastEditId"]
        // This selection takes ids[2] of the text edit just made without ids[1], and is refused.
        fails("text", "ids" to listOf(ids[0], ids[2]), "replacement" to "x")
        edit("deleteLines", "ids" to listOf(ids.last()))
        edit("speaker", "ids" to listOf(ids[0]), "name" to "Eva")
        edit("speaker", "ids" to ids.subList(1, 3), "name" to "Adam")
        edit("rename", "speaker" to 1, "name" to " Jana ")
        edit("title", "title" to "Porada")
        val words = read()["words"] as List<Map<*, *>>
        // Two fewer words: the text edit merged two into one and the last was deleted.
        assertEquals(ids.size - 2, words.size)
        assertEquals(listOf("300hz" to -2, "Dobrý deň" to -3), words.take(2).map { it["text"] to it["speaker"] })
        // New names get speaker ids -2 and -3 in order; the rename's surrounding spaces are
        // trimmed.
        val names = mapOf("-2" to "Eva", "-3" to "Adam", "1" to "Jana")
        assertEquals(names, read()["names"])
        val row = (host.call("list", mapOf("query" to "dobry DEN")) as List<Map<*, *>>).single()
        // editCount 6 counts the six accepted edits, not the refused one; the query matches
        // without case or accents.
        assertEquals(listOf("Porada", 6, names, words.joinToString(" ") { it["text"] as String }), listOf(row["title"], row["editCount"], row["namedSpeakers"], row["preview"]))
        // After undoing the newest edit, the title, it is null and 5 edits remain.
        fails("undo", "target" to textEdit)
        edit("undo", "target" to read()["lastEditId"])
        assertEquals(listOf(null, 5), read().let { listOf(it["title"], it["editCount"]) })
        host.close()
    }
}
