// Stand-in for the sherpa-onnx speaker embedding extractor: the "voiceprint" is the unit-length
// spectrum of the audio in 64 log-spaced bands from 80 Hz to 4 kHz. Not the real engine.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        require(sampleRate == Voiceprint.RATE) { "The stand-in only takes 16 kHz audio." }
        this.samples += samples
    }

    fun inputFinished() { finished = true }

    fun release() { samples = FloatArray(0) }
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init { require(File(config.model).isFile) { "Embedding model not found: ${config.model}" } }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.finished && stream.samples.isNotEmpty()

    fun compute(stream: OnlineStream): FloatArray = Voiceprint.embed(stream.samples, 0, stream.samples.size)

    fun release() {}
}

/** Band spectra shared by the extractor and the diarization stand-in. */
internal object Voiceprint {
    const val RATE = 16_000
    const val SIZE = 2048
    const val BANDS = 64
    private const val GATE = 0.01
    private val window = DoubleArray(SIZE) { 0.5 - 0.5 * cos(2 * PI * it / SIZE) }
    private val twiddleRe = DoubleArray(SIZE / 2) { cos(-2 * PI * it / SIZE) }
    private val twiddleIm = DoubleArray(SIZE / 2) { sin(-2 * PI * it / SIZE) }
    // Band index of each FFT bin, or -1 outside 80 Hz..4 kHz.
    private val bandOf = IntArray(SIZE / 2) {
        val hz = it * RATE.toDouble() / SIZE
        if (hz < 80 || hz >= 4000) -1 else (ln(hz / 80) / ln(50.0) * BANDS).toInt()
    }

    /** Band power of the Hann-windowed frame at [from], zero-padded past [to]. */
    fun power(x: FloatArray, from: Int, to: Int): DoubleArray {
        val re = DoubleArray(SIZE) { if (from + it < to) x[from + it] * window[it] else 0.0 }
        val im = DoubleArray(SIZE)
        fft(re, im)
        val bands = DoubleArray(BANDS)
        for (k in bandOf.indices) if (bandOf[k] >= 0) bands[bandOf[k]] += re[k] * re[k] + im[k] * im[k]
        return bands
    }

    /** Unit-length sqrt band power over frames of x[from, to); quiet frames count only if all are. */
    fun embed(x: FloatArray, from: Int, to: Int): FloatArray {
        val loud = DoubleArray(BANDS)
        val all = DoubleArray(BANDS)
        var loudFrames = 0
        for (start in from until maxOf(to, from + 1) step SIZE) {
            val bands = power(x, start, to)
            val isLoud = loud(x, start, min(start + SIZE, to))
            if (isLoud) loudFrames++
            for (b in 0 until BANDS) { all[b] += bands[b]; if (isLoud) loud[b] += bands[b] }
        }
        return unit(if (loudFrames > 0) loud else all)
    }

    /** Whether the RMS of x[from, to) is above the voice gate. */
    fun loud(x: FloatArray, from: Int, to: Int): Boolean {
        var sum = 0.0
        for (i in from until to) sum += x[i].toDouble() * x[i]
        return to > from && sqrt(sum / (to - from)) > GATE
    }

    /** Unit vector of sqrt(power). */
    fun unit(power: DoubleArray): FloatArray {
        val norm = sqrt(power.sum())
        return FloatArray(power.size) { if (norm > 1e-12) (sqrt(power[it]) / norm).toFloat() else 0f }
    }

    fun cosine(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        for (i in a.indices) sum += a[i] * b[i]
        return sum
    }

    // In-place iterative radix-2 FFT of SIZE points.
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = SIZE
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= n) {
            for (i in 0 until n step len) for (k in 0 until len / 2) {
                val wr = twiddleRe[k * (n / len)]
                val wi = twiddleIm[k * (n / len)]
                val a = i + k
                val b = a + len / 2
                val tr = re[b] * wr - im[b] * wi
                val ti = re[b] * wi + im[b] * wr
                re[b] = re[a] - tr; im[b] = im[a] - ti
                re[a] += tr; im[a] += ti
            }
            len = len shl 1
        }
    }
}
