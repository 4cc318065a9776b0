// Stand-in for the sherpa-onnx offline speaker diarization: voiced stretches by frame energy,
// split where the spectrum changes, clustered by band-spectrum voiceprints. Not the real engine.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.min

/** Times in seconds from the start of the processed samples. */
data class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(val config: OfflineSpeakerDiarizationConfig) {
    private val rate = Voiceprint.RATE
    private val frame = 320 // 20 ms
    private val step = 1600 // 0.1 s between spectrum blocks when looking for a change of voice

    init {
        val pyannote = config.segmentation.pyannote.model
        require(File(pyannote).isFile) { "Segmentation model not found: $pyannote" }
        require(File(config.embedding.model).isFile) { "Embedding model not found: ${config.embedding.model}" }
    }

    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> {
        val minOn = (config.minDurationOn * rate).toInt()
        val pieces = stretches(samples).flatMap { (a, b) -> split(samples, a, b, minOn) }
            .filter { (a, b) -> b - a >= minOn }
        val embeddings = pieces.map { (a, b) -> Voiceprint.embed(samples, a, b) }
        val clusters = cluster(embeddings)
        val speaker = IntArray(pieces.size)
        clusters.forEachIndexed { id, members -> members.forEach { speaker[it] = id } }
        return pieces.mapIndexed { i, (a, b) ->
            OfflineSpeakerDiarizationSegment(a.toFloat() / rate, b.toFloat() / rate, speaker[i])
        }.sortedBy { it.start }.toTypedArray()
    }

    fun release() {}

    // Sample ranges of frames above the RMS gate, merging gaps shorter than minDurationOff.
    private fun stretches(x: FloatArray): List<Pair<Int, Int>> {
        val voiced = BooleanArray((x.size + frame - 1) / frame) {
            Voiceprint.loud(x, it * frame, min(it * frame + frame, x.size))
        }
        val out = ArrayList<Pair<Int, Int>>()
        var f = 0
        while (f < voiced.size) {
            if (!voiced[f]) { f++; continue }
            val start = f
            var end = f + 1
            while (f < voiced.size && (f - end) * frame < config.minDurationOff * rate) {
                if (voiced[f]) end = f + 1
                f++
            }
            out += start * frame to min(end * frame, x.size)
        }
        return out
    }

    // Cuts a stretch where two successive blocks both differ from everything heard so far in the
    // piece, as long as both sides keep at least minDurationOn.
    private fun split(x: FloatArray, a: Int, b: Int, minOn: Int): List<Pair<Int, Int>> {
        val starts = (a until b step step).toList()
        val blocks = starts.map { Voiceprint.power(x, it, b) }
        val loud = starts.map { Voiceprint.loud(x, it, min(it + step, b)) }
        val join = 1 - config.clustering.threshold
        val out = ArrayList<Pair<Int, Int>>()
        var pieceStart = a
        var heard = DoubleArray(Voiceprint.BANDS)
        // Quiet blocks (inside merged gaps) never count as a change.
        fun differs(i: Int) = loud[i] && heard.sum() > 0 &&
            Voiceprint.cosine(Voiceprint.unit(heard), Voiceprint.unit(blocks[i])) < join
        for (i in starts.indices) {
            val at = starts[i]
            if (at - pieceStart >= minOn && b - at >= minOn && differs(i) &&
                (i + 1 == blocks.size || differs(i + 1))) {
                out += pieceStart to at
                pieceStart = at
                heard = DoubleArray(Voiceprint.BANDS)
            }
            for (k in heard.indices) heard[k] += blocks[i][k]
        }
        out += pieceStart to b
        return out
    }

    // Greedy clustering against running centroids, then merging the closest clusters while there
    // are more than a requested numClusters. Returns member indices, ordered by first member.
    private fun cluster(embeddings: List<FloatArray>): List<List<Int>> {
        val join = 1 - config.clustering.threshold
        val clusters = ArrayList<MutableList<Int>>()
        fun centroid(members: List<Int>): FloatArray {
            val sum = DoubleArray(Voiceprint.BANDS)
            for (m in members) for (k in sum.indices) sum[k] += embeddings[m][k].toDouble()
            return Voiceprint.unit(DoubleArray(sum.size) { sum[it] * sum[it] }) // unit() takes powers
        }
        for (i in embeddings.indices) {
            val best = clusters.maxByOrNull { Voiceprint.cosine(centroid(it), embeddings[i]) }
            if (best != null && Voiceprint.cosine(centroid(best), embeddings[i]) >= join) best += i
            else clusters += mutableListOf(i)
        }
        val wanted = config.clustering.numClusters
        while (wanted > 0 && clusters.size > wanted) {
            var pair = 0 to 1
            var bestScore = -2f
            for (p in clusters.indices) for (q in p + 1 until clusters.size) {
                val score = Voiceprint.cosine(centroid(clusters[p]), centroid(clusters[q]))
                if (score > bestScore) { bestScore = score; pair = p to q }
            }
            clusters[pair.first] += clusters.removeAt(pair.second)
        }
        return clusters
    }
}
