/*
 * Checks the rules behind transcript corrections on five synthetic words: how overlapping text
 * edits and undo project onto the words, which selections are accepted, what a segment token
 * names, and when a voice is chosen automatically. Each test builds its inputs directly.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CorrectionRulesTest {
    /**
     * Word n spans n to n+1 seconds with text "wn", so at 16 kHz word 2 starts at sample 32 000;
     * all are stable unless a test changes that.
     */
    private val words = (1L..5L).map { mapOf("id" to it, "start" to it.toDouble(), "end" to it + 1.0, "text" to "w$it", "stable" to true) }
    private fun text(id: String, vararg ids: Long) = RecordingEdit(id, "text", 0, ids.toList(), id)
    private fun edits(vararg edits: RecordingEdit) = CorrectionProjection(edits.toList())
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    @Test
    fun aNewerOverlappingTextEditReplacesTheOlderAndUndoRestoresIt() {
        val a = text("A", 1, 2, 3); val b = text("B", 3, 4); val undo = RecordingEdit("u", "undo", 0, target = "B")
        assertEquals(listOf("A", "w4", "w5"), edits(a).project(words).map { it["text"] })
        // B is newer and shares word 3 with A, so A is dropped whole and words 1 and 2 come back.
        assertEquals(listOf("w1", "w2", "B", "w5"), edits(a, b).project(words).map { it["text"] })
        // Undoing B brings A back and makes A the last edit again.
        assertEquals(listOf("A", "w4", "w5", "A"), edits(a, b, undo).run { project(words).map { it["text"] } + lastEditId })
    }

    @Test
    fun selectionsMustBeStableDistinctAndCoverWholeEdits() {
        assertEquals(listOf(2L, 4L), validatedEditIds(listOf(4, 2), words))
        listOf(listOf(2L, 2L), listOf(9L), emptyList()).forEach { fails { validatedEditIds(it, words) } }
        fails { validatedEditIds(listOf(1), words.map { it + ("stable" to false) }) }
        // With A over words 2–3, selecting all of A or none of it passes; {3, 4} cuts A and fails.
        edits(text("A", 2, 3)).run { requireWholeTextEdits(setOf(1, 2, 3)); requireWholeTextEdits(setOf(4)); fails { requireWholeTextEdits(setOf(3, 4)) } }
    }

    @Test
    fun segmentTokenNamesOneContiguousUnchangedSelection() {
        fun segment(ids: List<Long>, vararg edits: RecordingEdit) = segmentSelection("s", ids, words, CorrectionProjection(edits.toList()))
        val plain = segment(listOf(2, 3))
        // lastSample 64 000 is word 3's end at 4 s; the token does not depend on selection order.
        assertEquals(listOf("w2 w3", 32_000L, 64_000L, plain["token"]), listOf(plain["text"], plain["firstSample"], plain["lastSample"], segment(listOf(3, 2))["token"]))
        assertNotEquals(plain["token"], segment(listOf(2, 3), text("A", 2, 3))["token"])
        fails { segment(listOf(2, 4)) }
        fails { segment(listOf(2, 3), RecordingEdit("d", "delete", 0, listOf(3))) }
    }

    @Test
    fun automaticVoiceNeedsThresholdAndMarginOverOtherVoices() {
        fun pick(vararg scores: Pair<String, Double>) = automaticVoiceIdentity(scores.map { VoiceIdentityScore(it.first, it.second) })
        // A margin of 0.06 over b is too small but 0.09 is enough; a's own second score 0.95 is
        // not a rival.
        assertEquals(listOf("a", null, null, "a"), listOf(pick("a" to 0.90), pick("a" to 0.89), pick("a" to 0.96, "b" to 0.90), pick("a" to 0.96, "a" to 0.95, "b" to 0.87)))
    }
}
