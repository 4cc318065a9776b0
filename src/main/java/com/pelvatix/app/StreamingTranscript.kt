package com.pelvatix.app

import java.util.Locale
import kotlin.math.min

/**
 * Every public method locks the instance. Each change bumps revision except markRendered, so
 * readers can tell a snapshot is stale.
 */
class StreamingTranscript {
    private val words = mutableListOf<TranscriptWord>()
    private val intervals = mutableListOf<VoiceInterval>()
    private var nextId = 1L
    var revision = 0L; private set
    var unresolvedSeams = 0; private set

    /**
     * revision is not reset, so it keeps increasing across clears.
     */
    @Synchronized fun clear() { words.clear(); intervals.clear(); nextId = 1; unresolvedSeams = 0; revision++ }
    @Synchronized fun snapshot() = words.map { it.copy() }
    @Synchronized fun versionedSnapshot() = revision to words.map { it.copy() }

    /** Restores saved words and speaker intervals. */
    @Synchronized fun restore(saved: List<TranscriptWord>, savedIntervals: List<VoiceInterval>) {
        words.clear(); words.addAll(saved); intervals.clear(); intervals.addAll(savedIntervals)
        // New ids continue after the highest restored id. An empty list restarts at 1.
        nextId = (saved.maxOfOrNull(TranscriptWord::id) ?: 0L) + 1L; revision++
    }

    @Synchronized fun speakerIntervals() = intervals.toList()

    /**
     * Match key keeps only lowercased letters and digits, so "Hello," matches "hello".
     */
    private fun key(text: String) = text.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "")

    /** With [overlap] 0 the words are appended as stable without matching; otherwise they are matched against the unstable tail. */
    @Synchronized fun merge(start: Double, end: Double, raw: List<TimedText>, overlap: Double, nowMs: Long, stable: Boolean) {
        // Punctuation-only tokens are dropped and never become words.
        val new = raw.flatMap { it.text.trim().split(Regex("\\s+")) }.filter { key(it).isNotEmpty() }
        // Words ending by the window start are frozen and no longer matched.
        words.filter { it.end <= start }.forEach { it.stable = true }
        var cutAt = -1
        var consumed = 0
        if (overlap > 0 && new.isNotEmpty()) {
            val existingStart = maxOf(0, words.size - 32); val existingEnd = words.size
            var best = 0
            for (old in existingStart until existingEnd) {
                if (words[old].stable || words[old].end <= start) continue
                // A match may begin only in the first half of the new words, and at most 10 in.
                // For example, 4 new words allow offsets 0 to 2.
                val newStart = minOf(10, maxOf(1, new.size / 2 + 1))
                for (nw in 0 until newStart) {
                    var length = 0
                    while (old + length < words.size && nw + length < new.size && key(words[old + length].text) == key(new[nw + length])) length++
                    // A one-word overlap is accepted only for a long word that is
                    // the last transcript word and lies near the start of the new
                    // text. Otherwise at least two words must match.
                    val exactBoundaryWord =
                        length == 1 && key(new[nw]).length >= 5 && old == words.lastIndex && nw <= 3
                    // Strict > keeps the earliest of equally long matches.
                    if ((length >= 2 || exactBoundaryWord) && length > best) {
                        best = length; consumed = nw + length; cutAt = old + length
                    }
                }
            }
        }
        // Old words after the matched run are replaced by the new text. For example, with tail
        // "quick brown fox" and new "quick brown fox jumps", three new words are skipped and only
        // "jumps" is appended.
        if (cutAt >= 0) while (words.size > cutAt) words.removeAt(words.lastIndex)
        else if (new.isNotEmpty() && words.lastOrNull()?.let { it.end > start } == true && overlap > 0) unresolvedSeams++
        new.drop(consumed).forEach { words.add(TranscriptWord(nextId++, start, end, it, stable || overlap == 0.0, nowMs)) }
        assign(); revision++
    }

    @Synchronized fun finish() { words.forEach { it.stable = true }; revision++ }

    /** Flags the words of exactly this window as needing text review. */
    @Synchronized fun flagTextWindow(start: Double, end: Double) {
        words.filter { it.start == start && it.end == end }.forEach { it.textNeedsReview = true }
        revision++
    }

    /** Cuts speaker intervals at [start] and adds the [next] intervals that begin before [end]. */
    @Synchronized fun updateSpeakers(start: Double, end: Double, next: List<VoiceInterval>) {
        // Intervals from start onward are replaced, and intervals in next are not clipped at end.
        val trimmed = intervals.filter { it.start < start }.map { it.copy(end = min(it.end, start)) }.filter { it.end > it.start }
        intervals.clear(); intervals += trimmed
        intervals += next.filter { it.end > it.start && it.start < end }
        assign(); revision++
    }

    private fun assign() = words.forEach { word ->
        val totals = intervals
            .filter { it.speaker >= 0 }
            .groupBy(VoiceInterval::speaker)
            .mapValues { (_, clips) ->
                clips.sumOf { (min(word.end, it.end) - maxOf(word.start, it.start)).coerceAtLeast(0.0) }
            }
        val totalDuration = totals.values.sum()
        val dominant = totals.entries.sortedByDescending { it.value }
        val winner = dominant.firstOrNull()?.takeIf {
            // A word gets a speaker only when one speaker clearly owns
            // essentially all of its time span.
            it.value >= 0.4 && it.value >= totalDuration * 0.9 && (dominant.getOrNull(1)?.value ?: 0.0) < 0.2
        }?.key ?: -1
        // Counts only switches between two real speakers, not to or from -1.
        if (winner >= 0 && word.speaker >= 0 && winner != word.speaker) word.speakerChanges++
        word.speaker = winner
        word.uncertain = winner < 0 || intervals.any { it.speaker == winner && it.uncertain && it.start < word.end && it.end > word.start }
    }

    @Synchronized fun markRendered(ids: Set<Long>, nowMs: Long) {
        // Only the first render time is kept, and revision is not bumped.
        words.filter { it.id in ids && it.firstRenderedMs == null }.forEach { it.firstRenderedMs = nowMs }
    }
}
