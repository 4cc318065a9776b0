package com.pelvatix.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkRulesTest {
    private fun fails(block: () -> Unit) = runCatching(block).exceptionOrNull()

    @Test
    fun releaseMustMatchThisAppPhoneAndSigner() {
        val sha = "a".repeat(64); val signer = "b".repeat(64)
        val release = ApkRelease("1.2.0", 5, "com.pelvatix.app", "x86_64", 30, 2048, sha, signer, "https://updates.example/api/v1/app/$sha")
        release.validate("com.pelvatix.app", "x86_64", 35, setOf(signer))
        for (wrong in listOf(release.copy(abi = "arm64-v8a"), release.copy(version = "1"), release.copy(minSdk = 36),
                release.copy(certificateSha256 = "B".repeat(64)), release.copy(downloadUrl = "https://models.example/api/v1/app/$sha")))
            assertTrue("$wrong", fails { wrong.validate("com.pelvatix.app", "x86_64", 35, setOf(wrong.certificateSha256)) } is IllegalArgumentException)
        assertTrue(fails { release.validate("com.pelvatix.app", "x86_64", 35, setOf(signer, sha)) } is IllegalArgumentException)
    }

    @Test
    fun officialHostsAndModelUrlsAreChecked() {
        // Both official hosts get as far as connecting; anything else is refused before.
        for (url in listOf("https://models.example/v1/catalog.json", "https://updates.example/api/v1/firmwares/latest"))
            assertFalse(url, fails { fetchOfficialJson(url) } is IllegalArgumentException)
        for (url in listOf("http://models.example/v1", "https://other.example/v1", "https://models.example:8443/v1"))
            assertTrue(url, fails { fetchOfficialJson(url) } is IllegalArgumentException)
        checkedModelUrl("https://host.example/m.bin"); checkedModelUrl("http://127.0.0.1:8080/m.bin")
        for (url in listOf("http://localhost/m.bin", "https://user:pass@host.example/m.bin", "https://host.example/m.bin#x"))
            assertTrue(url, fails { checkedModelUrl(url) } is IllegalArgumentException)
        assertEquals("https://host.example/n.bin", modelRedirect("https://host.example/a/m.bin", "../n.bin"))
        assertTrue(fails { modelRedirect("https://host.example/m.bin", "http://127.0.0.1/m.bin") } is IllegalStateException)
    }

    @Test
    fun resumedTransfersAcceptOnlyTheRightBytes() {
        val data = ByteArray(4096) { it.toByte() }
        // The server answers a resume with the whole file's range.
        LocalServer { exchange, _ -> file(exchange, data, contentRange = "bytes 0-4095/4096") }.use { server ->
            val part = File(Files.createTempDirectory("apk").toFile(), "a.part").apply { writeBytes(data.copyOf(1000)) }
            fun apk(bytes: Long = 4096, sha256: String = LocalServer.sha256(data)) = fails {
                ApkTransfer().download("${server.url}/a", bytes, sha256, File(part.parentFile, "a")) { _, _ -> } }?.message
            assertEquals("Neplatné pokračovanie sťahovania.", apk())
            part.delete()
            assertEquals("Veľkosť aktualizácie nesúhlasí.", apk(bytes = 4097))
            assertEquals("Kontrolný súčet aktualizácie nesúhlasí. Súbor sa nepoužije.", apk(sha256 = "0".repeat(64)))
            assertFalse(part.exists() || File(part.parentFile, "a").exists())
            assertEquals(listOf("bytes=1000-", null, null), server.ranges)
        }
    }
}
