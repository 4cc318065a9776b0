/*
 * Loads the native library when this object is first used; create returns a Long handle that the
 * decode calls take and destroy releases.
 */
package com.pelvatix.app

object NativeWhisper {
    init { System.loadLibrary("voimem-whisper") }
    external fun create(path: String): Long
    external fun destroy(pointer: Long)
    external fun decode(
        pointer: Long,
        samples: FloatArray, threads: Int
    ): ByteArray?
    external fun decodeOffline(
        pointer: Long,
        samples: FloatArray, threads: Int
    ): ByteArray?

    external fun decodeLanguage(
        pointer: Long, samples: FloatArray,
        threads: Int, language: String,
    ): ByteArray?
}
