/*
 * Checks a downloaded model file before use. It compares the byte size, then a SHA-256 of the
 * whole file, and for the whisper-ggml format it also checks the header hyperparameters. Hashing
 * reads 256 KiB chunks and checks `cancelled` before each one, throwing `InterruptedIOException`
 * to stop early. Each failed check throws `IllegalStateException` with a user-facing message.
 */
package com.pelvatix.app

import java.io.File
import java.io.InterruptedIOException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean

object ModelIntegrity {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verify(file: File, model: AsrModel, cancelled: AtomicBoolean = AtomicBoolean(false)) {
        // Size is checked first, so a file of the wrong length is never hashed.
        check(file.length() == model.bytes) { "Veľkosť modelu nesúhlasí. Súbor nebude použitý." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                if (cancelled.get()) throw InterruptedIOException("Sťahovanie pozastavené.")
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, so `model.sha256` must be lowercase to match.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        check(hash == model.sha256) { "SHA-256 nesúhlasí. Model sa neaktivoval; skús ho stiahnuť znova." }
        if (model.format == "whisper-ggml") verifyHeader(file)
    }

    @Throws(IOException::class)
    fun verifyHeader(file: File) {
        RandomAccessFile(file, "r").use { input ->
            // "ggml" magic, stored little-endian
            check(input.length() >= 48 && input.readLittleEndianInt() == 0x67676d6c) {
                "Súbor nie je Whisper GGML. Safetensors, ONNX a GGUF treba najprv konvertovať alebo použiť iný engine."
            }
            // The fields are read in a fixed order straight after the magic.
            val vocab = input.readLittleEndianInt()
            val audioContext = input.readLittleEndianInt()
            val audioState = input.readLittleEndianInt()
            val audioHeads = input.readLittleEndianInt()
            val audioLayers = input.readLittleEndianInt()
            val textContext = input.readLittleEndianInt()
            val textState = input.readLittleEndianInt()
            val textHeads = input.readLittleEndianInt()
            val textLayers = input.readLittleEndianInt()
            val mels = input.readLittleEndianInt()
            val audioArchitecture = listOf(audioState, audioHeads, audioLayers)
            // With 80 mels, the audio state, heads and layers must be one of three listed triples,
            // and the text layers must equal the audio layers.
            val tinyThroughSmall = mels == 80 &&
                audioArchitecture in listOf(listOf(384, 6, 4), listOf(512, 8, 6), listOf(768, 12, 12)) &&
                textLayers == audioLayers
            // With 128 mels, only the 1280/20/32 audio shape with 4 text layers is accepted.
            val turboArchitecture = mels == 128 &&
                audioArchitecture == listOf(1280, 20, 32) &&
                textLayers == 4
            // The vocabulary size must fall in 51,865..52,000, the contexts must be 1,500 and 448,
            // and the text state and heads must equal the audio ones.
            check(
                vocab in 51_865..52_000 &&
                    audioContext == 1_500 &&
                    textContext == 448 &&
                    (tinyThroughSmall || turboArchitecture) &&
                    textState == audioState &&
                    textHeads == audioHeads
            ) { "Podporované sú GGML modely Whisper Tiny, Base, Small a Large v3 Turbo. Iná architektúra sa neaktivuje." }
        }
    }

    /**
     * `readInt` is big-endian. For bytes 01 00 00 00 it gives 0x01000000, which reverses to 1.
     */
    private fun RandomAccessFile.readLittleEndianInt() = Integer.reverseBytes(readInt())
}
