/*
 * Describes one speech-recognition model and checks its fields in the constructor, so every
 * AsrModel that exists already satisfies these limits. Any rule that fails makes require throw
 * IllegalArgumentException, and no instance is created. A bundled model must also name an asset
 * file that ends in .bin.
 */
package com.pelvatix.app

data class AsrModel(
    val id: String,
    val name: String,
    val bytes: Long,
    val sha256: String,
    val downloadUrl: String?,
    val sourceUrl: String,
    val license: String,
    val description: String,
    val quantization: String,
    val bundled: Boolean = false,
    val assetFile: String? = null,
    val format: String = "whisper-ggml",
    val fixedLanguage: String? = null,
) {
    init {
        require(id.matches(Regex("[a-z0-9-]{1,80}")))
        require(name.length in 1..100 && description.length <= 600)
        // The size must be at least 1024 bytes and at most 600,000,000 bytes, with both ends
        // allowed.
        require(bytes in 1024..600_000_000)
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        if (bundled) {
            require(assetFile != null && assetFile.matches(Regex("[a-z0-9_-]+\\.bin")))
        }
        downloadUrl?.let { checkedModelUrl(it) }
        require(format in listOf("whisper-ggml", "onnx"))
    }
}
