package com.pelvatix.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.model(id: String) = (this["models"] as List<Map<String, Any?>>).firstOrNull { it["id"] == id }

    @Test
    fun officialCatalogAddedSourceDownloadPauseResumeRefuseAndDelete() {
        // A ggml header that ModelIntegrity accepts, padded to 200 KiB so its sha256 is new.
        val data = File("src/main/assets/models/whisper-tiny.bin").readBytes().copyOf(48) + ByteArray(200 * 1024) { 1 }
        val sha = LocalServer.sha256(data)
        val gate = CountDownLatch(1)
        fun entry(id: String, sha256: String, url: String) = """{"id":"$id","name":"$id","bytes":${data.size},"sha256":"$sha256",
            "downloadUrl":"$url","sourceUrl":"https://github.com/openai/whisper","license":"MIT","description":"","quantization":"q5_1"}"""
        val folder = Files.createTempDirectory("official").toFile().apply { File(this, "v1").mkdir() }
        File(folder, "v1/catalog.json").writeText("""{"models":[${entry("whisper-small", sha, "https://models.example/s.bin")}]}""")
        val official = OfficialHosts(folder)
        val local = LocalServer { exchange, path ->
            if (path == "/m.bin") file(exchange, data, gate)
            else send(exchange, """{"models":[${entry("good", sha, "$url/m.bin")},${entry("bad", "0".repeat(64), "$url/m.bin")}]}""")
        }
        val host = Host().start()
        try {
            host.call("selectModel", mapOf("id" to "whisper-tiny"))
            host.waitUntil { it["ready"] == true && it.model("whisper-small") != null }
            host.call("addModelSource", mapOf("url" to "${local.url}/catalog.json"))
            val good = "custom-${sha.take(20)}"; val bad = "custom-${"0".repeat(20)}"

            host.call("downloadModel", mapOf("id" to good))
            host.waitUntil { (it.model(good)?.get("downloadedBytes") as Long? ?: 0) > 0 }
            host.call("pauseModelDownload")
            gate.countDown()
            val paused = host.waitUntil { it["modelsOperating"] == false }.model(good)!!
            assertEquals(false, paused["installed"])
            assertEquals(null, paused["error"])
            host.call("downloadModel", mapOf("id" to good))
            host.waitUntil { it.model(good)!!["installed"] == true }
            assertEquals(listOf(null, "bytes=${paused["downloadedBytes"]}-"), local.ranges)

            host.call("downloadModel", mapOf("id" to bad))
            val refused = host.waitUntil { it["modelsOperating"] == false && it.model(bad)!!["error"] != null }.model(bad)!!
            assertEquals(false, refused["installed"])
            assertTrue((refused["error"] as String).startsWith("SHA-256"))

            host.call("deleteModel", mapOf("id" to good))
            assertEquals(false, (host.call("snapshot") as Map<String, Any?>).model(good)!!["installed"])
        } finally {
            host.close(); local.close(); official.close()
        }
    }
}
