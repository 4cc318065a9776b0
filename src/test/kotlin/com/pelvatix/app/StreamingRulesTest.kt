/*
 * Tests StreamingTranscript and related checks without Android. Overlapping recognition windows
 * are merged into one word list without repeating the overlap. suspectAsrOutput flags recognizer
 * output that is too dense or repeats itself. Speaker intervals are mapped onto words.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class StreamingRulesTest {
    /**
     * Feeds one 3-second window starting at start, with one TimedText covering the whole window.
     * The other merge arguments are the same for every call.
     */
    private fun StreamingTranscript.add(start: Double, text: String) = merge(start, start + 3, listOf(TimedText(0.0, 3.0, text)), 1.0, 0, false)

    @Test
    fun overlappingWindowsMergeWithoutDuplicatedWords() {
        val t = StreamingTranscript()
        // Two matching words, or one long word ending the transcript, join the windows.
        t.add(0.0, "one two three"); t.add(2.0, "Two, three eleven"); t.add(4.0, "Eleven. seven")
        // The windows 0–3, 2–5 and 4–7 overlap, and their shared words match despite case and
        // punctuation, so each word appears once and no seam is left unresolved.
        assertEquals("one two three eleven seven" to 0, t.snapshot().joinToString(" ") { it.text } to t.unresolvedSeams)
        t.add(6.0, "six")
        // "six" shares no word with the window before it, so that seam is counted as unresolved.
        assertEquals(1, t.unresolvedSeams)
    }

    @Test
    fun suspectOutputIsTooManyWordsOrAPhraseRepeatedFourTimes() {
        fun words(n: Int) = (1..n).joinToString(" ") { "w$it" }
        // 15 words in 1.0 s pass and 16 are suspect. The phrase a b c four times, ignoring case
        // and punctuation, is suspect; three times followed by x is not.
        assertEquals(listOf(false, true, true, false), listOf(suspectAsrOutput(words(15), 1.0), suspectAsrOutput(words(16), 1.0),
            suspectAsrOutput("a, b c. A b c a b c a B c", 10.0), suspectAsrOutput("a b c a b c a b c x", 10.0)))
    }

    @Test
    fun aWordTakesASpeakerOnlyWhenOneVoiceClearlyOwnsIt() {
        val t = StreamingTranscript()
        t.add(0.0, "alpha"); t.add(3.0, "beta"); t.add(6.0, "gamma")
        t.updateSpeakers(0.0, 9.0, listOf(VoiceInterval(0.0, 2.9, 0), VoiceInterval(2.9, 4.0, 1), VoiceInterval(4.0, 6.0, 0), VoiceInterval(6.0, 9.0, 1, true)))
        // alpha (0–3) lies 2.9 s in speaker 0, so it takes speaker 0. beta (3–6) is split 1 s and
        // 2 s, so even a two-thirds share leaves it at -1 and uncertain. gamma takes speaker 1,
        // but its interval is flagged, so it stays uncertain.
        assertEquals(listOf(0 to false, -1 to true, 1 to true), t.snapshot().map { it.speaker to it.uncertain })
        // A later pass replaces the intervals from its start on and cuts earlier ones there.
        t.updateSpeakers(3.0, 9.0, listOf(VoiceInterval(3.0, 9.0, 1)))
        // The earlier interval ends are cut to 2.9 and 3.0, and beta now falls wholly in speaker
        // 1.
        assertEquals(listOf(0, 1, 1) to listOf(2.9, 3.0, 9.0), t.snapshot().map { it.speaker } to t.speakerIntervals().map { it.end })
    }
}
