/*
 * Compares voice embeddings by cosine similarity, fingerprints one as a SHA-256 hex string, and
 * auto-selects a voice only above a threshold and margin. It also pulls phone-like numbers from
 * text and checks location fixes for freshness.
 */
package com.pelvatix.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.sqrt

const val VOICE_AUTO_THRESHOLD = 0.90

const val VOICE_AUTO_MARGIN = 0.08

// Cosine similarity of two embeddings; -1.0 when they are not comparable.
fun voiceSimilarity(a: FloatArray, b: FloatArray): Double {
    // Incomparable inputs return -1.0, the lowest cosine, so they never win a ranking.
    if (a.isEmpty() || a.size != b.size || a.any { !it.isFinite() } || b.any { !it.isFinite() }) return -1.0
    var dot = 0.0; var na = 0.0; var nb = 0.0
    for (i in a.indices) { dot += a[i].toDouble() * b[i]; na += a[i].toDouble() * a[i]; nb += b[i].toDouble() * b[i] }
    val normA = sqrt(na); val normB = sqrt(nb)
    // A near-zero vector has no direction, so it is treated as incomparable too.
    if (normA < 1e-9 || normB < 1e-9) return -1.0
    return (dot / normA / normB).coerceIn(-1.0, 1.0)
}

fun voicePrintHash(embedding: FloatArray): String {
    // Throws IllegalArgumentException on bad input; fixed little-endian bytes keep the digest
    // reproducible.
    require(embedding.isNotEmpty() && embedding.size <= 4096 && embedding.all { it.isFinite() })
    val buffer = ByteBuffer.allocate(embedding.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    embedding.forEach(buffer::putFloat)
    return MessageDigest.getInstance("SHA-256").digest(buffer.array()).joinToString("") { "%02x".format(it) }
}

// Picks the best voice only if it is confident enough and clearly ahead of the runner-up.
fun automaticVoiceIdentity(scores: List<VoiceIdentityScore>): String? {
    val byVoice = scores.groupBy { it.id }.map { (_, group) -> group.maxBy { it.score } }
    val ordered = byVoice.sortedByDescending { it.score }
    val best = ordered.firstOrNull() ?: return null
    val second = ordered.getOrNull(1)?.score ?: -1.0
    // E.g. 0.95 against 0.85 returns the id, while 0.95 against 0.90 misses the margin and returns
    // null.
    return best.id.takeIf { best.score >= VOICE_AUTO_THRESHOLD && best.score - second >= VOICE_AUTO_MARGIN }
}

fun recordingPhoneCandidates(text: String): List<String> {
    val pattern = Regex("""(?<![\p{L}\d])(?:\+|00)?\d[\d ().-]{5,24}\d(?![\p{L}\d])""")
    // Keeps 8–15-digit matches, deduplicated, at most eight.
    return pattern.findAll(text).map { it.value.trim() }.distinct()
        .filter { it.count(Char::isDigit) in 8..15 }.take(8).toList()
}

fun freshRecordingLocation(ageMs: Long, accuracy: Float): Boolean =
    ageMs in 0..120_000 && accuracy.isFinite() && accuracy > 0f && accuracy <= 10_000f
