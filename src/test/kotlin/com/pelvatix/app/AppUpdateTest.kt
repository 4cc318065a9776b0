package com.pelvatix.app

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @Test
    fun checkDownloadPauseResumeAndInstall() {
        // A real 64 KiB APK from Debian's aapt (which the build uses): version 1.2.0 (5), minSdk 30.
        val dir = Files.createTempDirectory("apk").toFile().apply { File(this, "assets").mkdir() }
        File(dir, "assets/pad").writeBytes(Random(1).nextBytes(64 * 1024))
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.pelvatix.app"
            android:versionCode="5" android:versionName="1.2.0"><uses-sdk android:minSdkVersion="30"/></manifest>""")
        check(ProcessBuilder("aapt", "package", "-A", "$dir/assets", "-M", "$dir/AndroidManifest.xml", "-F", "$dir/u.apk",
            "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor() == 0)
        val apk = File(dir, "u.apk").readBytes()
        val sha = LocalServer.sha256(apk)
        val gate = CountDownLatch(1)
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val server = LocalServer(https = true) { exchange, path ->
            if (path == "/api/v1/app/$sha") file(exchange, apk, gate)
            else if (path != "/api/v1/firmwares/latest") send(exchange, "", 404)
            else send(exchange, """{"schema":"voimem-firmware/v1","release":{"version":"1.2.0","versionCode":5,"packageName":"com.pelvatix.app",
                "abi":"x86_64","minSdk":30,"bytes":${apk.size},"sha256":"$sha","certificateSha256":"${LocalServer.sha256(LocalServer.certificate)}",
                "downloadUrl":"https://updates.example/api/v1/app/$sha"}}""")
        }
        val host = Host().start()
        try {
            // The installed app as the device has it: signed with the test certificate.
            val app = RuntimeEnvironment.getApplication()
            val packages = shadowOf(app.packageManager)
            val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(LocalServer.certificate))) }
            packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
            fun updates(method: String) = host.call(method, channel = "murmur2/app-updates")
            fun refusal(method: String) = runCatching { updates(method) }.exceptionOrNull()?.message
            assertEquals(5L, ((updates("check") as Map<*, *>)["release"] as Map<*, *>)["versionCode"])

            // Download as Dart would, pause once the first KiB is in, then resume from the .part.
            var reply: String? = null
            host.activity.get().flutterEngine!!.dartExecutor.binaryMessenger.invoke("murmur2/app-updates", "download", null, object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorMessage }
                override fun notImplemented() {}
            })
            while ((updates("info") as Map<*, *>)["downloadedBytes"] == 0L) host.pump()
            updates("pause")
            gate.countDown()
            while (reply == null) host.pump()
            assertEquals("Sťahovanie aktualizácie je pozastavené.", reply)
            val kept = (updates("info") as Map<*, *>)["downloadedBytes"]
            // Robolectric cannot read an APK's signature: getPackageArchiveInfo gives null for it.
            assertEquals("UPDATE_FAILED: Neplatný APK balík.", refusal("download"))
            assertEquals(listOf(null, "bytes=$kept-"), server.ranges)

            // The host's part: the archive as Android reads it (Robolectric reads all but the signature).
            val target = File(app.cacheDir, "app-updates/apk-$sha.apk")
            packages.setPackageArchiveInfo(target.path, app.packageManager.getPackageArchiveInfo(target.path, 0)!!.apply { signingInfo = signer })
            assertEquals("downloaded", updates("download"))

            host.call("selectModel", mapOf("id" to "whisper-tiny"))
            host.waitUntil { it["ready"] == true }
            host.microphone(ShortArray(16_000))
            host.call("startMicrophone", mapOf("windowSeconds" to 3))
            host.waitUntil { it["busy"] == true }
            assertEquals("UPDATE_FAILED: Pred aktualizáciou ukonči nahrávanie a počkaj na dokončenie prepisu.", refusal("install"))
            host.call("stop")
            host.waitUntil { it["busy"] == false && it["recording"] == false }

            packages.setCanRequestPackageInstalls(false)
            assertEquals("permissionRequired", updates("install"))
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity.get()).nextStartedActivity.action)
            packages.setCanRequestPackageInstalls(true)
            assertEquals("installerOpened", updates("install"))
            assertEquals("${Intent.ACTION_VIEW} content://com.pelvatix.app.files/app-updates/apk-$sha.apk",
                shadowOf(host.activity.get()).nextStartedActivity.run { "$action $data" })
        } finally {
            host.close(); server.close()
        }
    }
}
