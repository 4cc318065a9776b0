/*
 * Exercises the update channel end to end against a local server. It builds a real APK with aapt,
 * signs two copies with different keys and serves release metadata for each in turn. The test
 * checks four things: that a download can be paused and then resumed with a Range request from the
 * bytes kept, and that install is refused while a recording is being transcribed. It also checks
 * that install asks for the unknown-sources permission when it is not granted and otherwise opens
 * the installer on a content URI, and that a copy signed with another key is refused.
 */
package com.pelvatix.app

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkArchive::class])
class AppUpdateTest {
    @Test
    fun checkDownloadPauseResumeAndInstall() {
        // A real 256 KiB APK from Debian's aapt (which the build uses): version 1.2.0 (5), minSdk 30.
        val dir = Files.createTempDirectory("apk").toFile().apply { File(this, "assets").mkdir() }
        // Seeded random padding gives the same bytes on every run and makes the APK large enough
        // for a download to be paused part way through.
        File(dir, "assets/pad").writeBytes(Random(1).nextBytes(256 * 1024))
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.pelvatix.app"
            android:versionCode="5" android:versionName="1.2.0"><uses-sdk android:minSdkVersion="30"/></manifest>""")
        // Packaging needs aapt and the framework resources on the machine running the tests; a
        // non-zero exit fails the check.
        check(ProcessBuilder("aapt", "package", "-A", "$dir/assets", "-M", "$dir/AndroidManifest.xml", "-F", "$dir/u.apk",
            "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor() == 0)
        // Signed (v1) with jarsigner: one copy with the installed app's key, one with another key.
        val keys = "$dir/keys.p12"
        // Runs a tool from the current JDK's bin directory and fails the test on a non-zero exit
        // code.
        fun tool(vararg command: String) = check(ProcessBuilder("${System.getProperty("java.home")}/bin/${command[0]}", *command.drop(1).toTypedArray()).inheritIO().start().waitFor() == 0)
        fun signed(alias: String): ByteArray {
            // Each alias gets its own key pair in the shared keystore, so the two signed copies
            // carry different certificates.
            tool("keytool", "-genkeypair", "-keystore", keys, "-storepass", "secret", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=$alias", "-validity", "2")
            val apk = File(dir, "u.apk").copyTo(File(dir, "$alias.apk"))
            tool("jarsigner", "-keystore", keys, "-storepass", "secret", "$apk", alias)
            return apk.readBytes()
        }
        val apk = signed("app"); val foreign = signed("other")
        // The app key's certificate is exported, so the host can report it as the installed app's
        // signer and the release can publish its SHA-256.
        tool("keytool", "-exportcert", "-keystore", keys, "-storepass", "secret", "-alias", "app", "-file", "$dir/app.der")
        val certificate = File(dir, "app.der").readBytes()
        val served = File(dir, "served").apply { File(this, "api/v1/firmwares").mkdirs(); File(this, "api/v1/app").mkdirs() }
        val server = OfficialHosts(served)
        val host = Host().start()
        try {
            // The installed app as the device has it: signed with the app's key.
            host.installedSigner(certificate)
            fun updates(method: String) = host.call(method, channel = "murmur2/app-updates")
            fun refusal(method: String) = runCatching { updates(method) }.exceptionOrNull()?.message
            // Serves an APK under its own SHA-256 and points the latest release at it; the ABI
            // comes from the channel's info, so the release matches the device.
            fun release(apk: ByteArray) = LocalServer.sha256(apk).also { sha ->
                File(served, "api/v1/app/$sha").writeBytes(apk)
                File(served, "api/v1/firmwares/latest").writeText("""{"schema":"voimem-firmware/v1","release":{"version":"1.2.0","versionCode":5,"packageName":"com.pelvatix.app",
                    "abi":"${(updates("info") as Map<*, *>)["abi"]}","minSdk":30,"bytes":${apk.size},"sha256":"$sha","certificateSha256":"${LocalServer.sha256(certificate)}",
                    "downloadUrl":"https://updates.example/api/v1/app/$sha"}}""")
            }
            val sha = release(apk)
            assertEquals(5L, ((updates("check") as Map<*, *>)["release"] as Map<*, *>)["versionCode"])

            // Download as Dart would, pause once bytes are in, then resume from the .part.
            var reply: String? = null
            host.send("download", emptyMap(), "murmur2/app-updates") { reply = it.exceptionOrNull()?.message }
            // Pumps the main looper until the first bytes have arrived, so the pause lands in the
            // middle of the download.
            while ((updates("info") as Map<*, *>)["downloadedBytes"] == 0L) host.pump()
            updates("pause")
            while (reply == null) host.pump()
            // After the pause, the first download call ends in an error, and reply holds that
            // error's message.
            assertEquals("UPDATE_FAILED: Sťahovanie aktualizácie je pozastavené.", reply)
            val kept = (updates("info") as Map<*, *>)["downloadedBytes"]
            assertEquals("downloaded", updates("download"))
            // The check and the first download ask for no range; the second resumes.
            assertEquals(listOf(null, null, "bytes=$kept-"), server.ranges)

            host.call("selectModel", mapOf("id" to "whisper-tiny"))
            host.waitUntil { it["ready"] == true }
            host.microphone(ShortArray(16_000))
            host.call("startMicrophone", mapOf("windowSeconds" to 3))
            host.waitUntil { it["busy"] == true }
            // Install is refused while the runtime is still busy transcribing the microphone
            // input.
            assertEquals("UPDATE_FAILED: Pred aktualizáciou ukonči nahrávanie a počkaj na dokončenie prepisu.", refusal("install"))
            host.call("stop")
            host.waitUntil { it["busy"] == false && it["recording"] == false }

            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // Without the permission, install returns permissionRequired and opens the settings
            // screen for unknown sources; once the permission is granted, it opens the installer.
            packages.setCanRequestPackageInstalls(false)
            assertEquals("permissionRequired", updates("install"))
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity.get()).nextStartedActivity.action)
            packages.setCanRequestPackageInstalls(true)
            assertEquals("installerOpened", updates("install"))
            // The installer receives the downloaded APK through a content URI whose name contains
            // its SHA-256.
            assertEquals("${Intent.ACTION_VIEW} content://com.pelvatix.app.files/app-updates/apk-$sha.apk",
                shadowOf(host.activity.get()).nextStartedActivity.run { "$action $data" })

            // The same release signed with another key is refused.
            release(foreign)
            // A fresh check picks up the release pointing at the foreign APK, and install then
            // fails on the signature mismatch.
            updates("check")
            assertEquals("UPDATE_FAILED: Podpis APK nesúhlasí.", refusal("install"))
        } finally {
            host.close(); server.close()
        }
    }
}
