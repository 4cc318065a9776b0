/*
 * Describes one offered APK build and checks it before use: validate throws
 * IllegalArgumentException at the first failed rule, covering package, ABI, version, SDK, size,
 * hash format, download address and signer.
 */
package com.pelvatix.app

data class ApkRelease(
    val version: String,
    val versionCode: Long,
    val packageName: String,
    val abi: String,
    val minSdk: Int,
    val bytes: Long,
    val sha256: String,
    val certificateSha256: String,
    val downloadUrl: String,
    val notes: String = "",
) {
    fun validate(expectedPackage: String, expectedAbi: String, sdk: Int, signers: Set<String>) {
        require(packageName == expectedPackage && abi == expectedAbi) { "Aktualizácia nie je určená pre túto aplikáciu alebo telefón." }
        require(versionCode in 1..2_100_000_000L && version.matches(SEMVER)) { "Neplatná verzia aktualizácie." }
        // minSdk must lie between 30 and the device SDK, and size between 1 KiB and 512 MiB.
        require(minSdk in 30..sdk && bytes in 1024L..(512L shl 20)) { "Aktualizácia nie je kompatibilná s týmto Androidom." }
        require(sha256.matches(HEX64) && certificateSha256.matches(HEX64))
        require(downloadUrl == "https://updates.example/api/v1/app/$sha256") { "Nepovolený zdroj aktualizácie." }
        // Equality with a one-element set means the passed signers must be exactly this one
        // certificate hash, so two signers never pass.
        require(signers == setOf(certificateSha256)) { "Aktualizácia má iný podpis ako táto aplikácia." }
    }

    private companion object {
        val SEMVER = Regex("[0-9]+(\\.[0-9]+){1,3}")
        val HEX64 = Regex("[a-f0-9]{64}")
    }
}
