/*
 * Keeps a gallery of speaker voices, each an anchor embedding plus a list of example embeddings,
 * and assigns incoming embeddings to them. identify scales the input to unit length and scores it
 * against every voice. It then reports a match and may store the input as a new example, refuses
 * with a reason, or registers a new voice. A voice's list index is its id. checkpoint and restore
 * carry voices as nested float lists, anchor first.
 */
package com.pelvatix.app

import kotlin.math.abs
import kotlin.math.sqrt

class VoiceBank(
    private val threshold: Float = 0.57f,
    private val newThreshold: Float = 0.48f
) {
    private data class Voice(
        val anchor: FloatArray,
        val examples: MutableList<FloatArray>
    )

    private val voices = mutableListOf<Voice>()

    val count: Int get() = voices.size

    fun clear() = voices.clear()

    fun embeddings(): List<FloatArray> = voices.map { it.anchor.copyOf() }

    fun checkpoint(): List<List<List<Float>>> = voices.map { v ->
        (listOf(v.anchor) + v.examples).map { it.toList() }
    }

    fun restore(saved: List<List<List<Float>>>) {
        voices.clear()
        for (items in saved) {
            // A voice holds at most seven vectors, the anchor plus the six examples identify
            // keeps. The abs test is false for NaN and infinities, so it rejects those values.
            require(items.isNotEmpty() && items.size <= 7)
            require(items.all { it.isNotEmpty() && it.all { x -> abs(x) <= Float.MAX_VALUE } })
            val anchor = items.first().toFloatArray()
            val examples = items.drop(1).map { it.toFloatArray() }.toMutableList()
            // A saved voice with no examples gets a copy of its anchor, so score can always call
            // examples.first().
            if (examples.isEmpty()) examples.add(items.first().toFloatArray())
            voices.add(Voice(anchor, examples))
        }
    }

    private fun normalized(v: FloatArray): FloatArray? {
        if (v.isEmpty() || v.any { !(abs(it) <= Float.MAX_VALUE) }) return null
        val n = sqrt(v.fold(0.0) { a, x -> a + x.toDouble() * x.toDouble() }).toFloat()
        // A near-zero vector has no usable direction, so it counts as unclean rather than being
        // divided by almost nothing.
        if (n < 1.0e-6f) return null
        return FloatArray(v.size) { v[it] / n }
    }

    // Dot product; inputs are expected to be unit-length already.
    private fun cosine(a: FloatArray, b: FloatArray): Float {
        // A length mismatch scores -1, the lowest cosine, so that voice never wins.
        if (a.size != b.size) return -1f
        var sum = 0.0
        for (i in a.indices) sum += a[i].toDouble() * b[i].toDouble()
        return sum.toFloat()
    }

    private fun score(voice: Voice, v: FloatArray): Float {
        val anchorScore = cosine(voice.anchor, v)
        val exemplarScore = voice.examples.fold(
            cosine(voice.examples.first(), v)
        ) { best, x -> maxOf(best, cosine(x, v)) }
        return maxOf(anchorScore, exemplarScore)
    }

    fun identify(
        raw: FloatArray?,
        seconds: Double,
        anchorId: Int = -1,
        excluded: Set<Int> = emptySet()
    ): VoiceDecision {
        val v = raw?.let { normalized(it) }
            ?: return VoiceDecision(-1, 0f, true, "no-clean-embedding")
        if (voices.isNotEmpty() && voices.first().anchor.size != v.size) {
            return VoiceDecision(-1, 0f, true, "embedding-dimension-changed")
        }
        val scores = voices.indices.map { it to score(voices[it], v) }
        val candidates = scores
            .filterNot { (id, _) -> id in excluded }
            .sortedByDescending { it.second }
        // The voice at anchorId is preferred if it scores at least 0.30 and within 0.10 of the top
        // score. With a top of 0.80, an anchor voice at 0.72 wins. Otherwise the top candidate
        // must reach threshold.
        val best = candidates.firstOrNull { it.first == anchorId && it.second >= 0.30f && (candidates.firstOrNull()?.second ?: -1f) - it.second <= 0.10f }
            ?: candidates.firstOrNull()?.takeIf { it.second >= threshold }
        if (best != null) {
            val second = candidates.firstOrNull { it.first != best.first }?.second ?: -1f
            val margin = best.second - second
            val fromSameAudio = best.first == anchorId
            // With default settings, a gallery match is uncertain below 0.61 or when the runner-up
            // is within 0.06.
            val uncertain = !fromSameAudio &&
                (margin < 0.06f || best.second < threshold + 0.04f)
            if (!uncertain && best.second >= 0.65f && seconds >= 1.6) {
                val voice = voices[best.first].examples
                // Near-duplicates are skipped, and the oldest example is dropped once there are
                // more than six.
                if (voice.none { cosine(it, v) >= 0.97f }) {
                    voice.add(v)
                    if (voice.size > 6) voice.removeAt(0)
                }
            }
            return VoiceDecision(
                best.first, best.second, uncertain,
                if (fromSameAudio) "same-audio-anchor" else "gallery-match"
            )
        }
        // An excluded voice close enough to be this speaker blocks creating a duplicate identity.
        val overlapConflict = scores.firstOrNull {
            it.first in excluded && it.second >= newThreshold
        }
        if (overlapConflict != null) {
            return VoiceDecision(
                -1, scores.maxOf { it.second }, true, "overlap-identity-conflict"
            )
        }
        // A new voice needs at least 1.6 seconds and no remaining candidate at or above
        // newThreshold.
        if (seconds < 1.6 || candidates.firstOrNull()?.second?.let { it >= newThreshold } == true) {
            return VoiceDecision(
                -1, candidates.firstOrNull()?.second ?: 0f, true,
                "insufficient-new-voice-evidence"
            )
        }
        voices.add(Voice(v, mutableListOf(v)))
        return VoiceDecision(voices.lastIndex, 1f, false, "new-clean-voice")
    }
}
