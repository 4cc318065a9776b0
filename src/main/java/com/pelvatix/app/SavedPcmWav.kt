/*
 * Checks that a saved recording is a 16-bit mono PCM WAV at RATE, then returns windows of its
 * samples as floats. The constructor walks the RIFF chunks once and records where the data chunk
 * starts and how many samples it holds. Each read seeks from that stored offset. The handle comes
 * from RecordingAudio.openPcm. It goes back through closePcm both when parsing fails and in close.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SavedPcmWav(private val file: File) : AutoCloseable {
  private val input = RecordingAudio.openPcm(file)
  private var offset = 0L
  var sampleCount = 0L
    private set
  val seconds: Double get() = sampleCount / RATE.toDouble()

  init {
    try {
      require(readText() == "RIFF")
      // RIFF sizes are unsigned 32-bit little-endian values.
      val riffSize = readInt().toLong() and 0xffff_ffffL
      require(readText() == "WAVE" && 8 + riffSize <= input.length()) { "Nahrávka nie je dokončený WAV." }
      var formatOk = false
      // Walk the chunks until the data chunk; chunks are padded to an even length.
      while (input.filePointer + 8 <= 8 + riffSize) {
        val id = readText()
        val size = readInt().toLong() and 0xffff_ffffL
        val start = input.filePointer
        // The chunk body must end inside the RIFF region; e.g. with riffSize 100 and start 60,
        // size may be at most 48.
        require(size <= 8 + riffSize - start) { "WAV obsahuje neúplný úsek." }
        if (id == "fmt ") {
          require(size >= 16 && readShort() == 1 && readShort() == 1 && readInt() == RATE)
          require(readInt() == 32_000 && readShort() == 2 && readShort() == 16) {
            "Vyžaduje sa 16 kHz mono PCM16."
          }
          formatOk = true
          input.seek(start + size + size % 2)
        } else if (id == "data") {
          // The format chunk must appear before the data chunk, and an empty or odd data size is
          // rejected because each sample is two bytes.
          require(formatOk && size > 0 && size % 2 == 0L)
          offset = start
          sampleCount = size / 2
          break
        } else input.seek(start + size + size % 2)
      }
      require(sampleCount in 1..24 * 3_600L * RATE) { "WAV nemá zvuk alebo presahuje 24 hodín." }
    } catch (e: Throwable) {
      input.close()
      RecordingAudio.closePcm(file)
      throw e
    }
  }

  private fun readText() = ByteArray(4).also { input.readFully(it) }.toString(Charsets.US_ASCII)
  private fun readInt() = Integer.reverseBytes(input.readInt())
  private fun readShort() = java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xffff

  fun read(start: Long, end: Long): FloatArray {
    require(start >= 0 && end > start && end <= sampleCount && end - start <= 20L * RATE)
    input.seek(offset + start * 2)
    val bytes = ByteArray(((end - start) * 2).toInt()).also { input.readFully(it) }
    val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
    return FloatArray(bytes.size / 2) { data.short / 32768f }
  }

  /**
   * The finally block returns the file through closePcm even when closing the handle throws.
   */
  override fun close() = try {
    input.close()
  } finally {
    RecordingAudio.closePcm(file)
  }
}
