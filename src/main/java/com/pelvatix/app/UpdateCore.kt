package com.pelvatix.app

import java.io.File
import java.security.MessageDigest

fun fileSha256(file: File): String {
    // Súbor sa číta po blokoch 128 KiB, aby sa nenačítal celý do pamäte.
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(1 shl 17)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
