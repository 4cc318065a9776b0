/*
 * Runs the in-app update cycle. It asks a remote JSON endpoint for a release, stores that release
 * atomically in filesDir so it survives restarts, downloads the APK into a cache folder named by
 * its SHA-256, verifies the file against the release and the installed package, and then hands it
 * to the system installer. The volatile fields phase, downloaded, release and verifiedHash carry
 * the state between these steps, and info() reports them. check() must set release before
 * download() can run, and download() must set verifiedHash before openInstaller() accepts a file.
 */
package com.pelvatix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class AppUpdateManager(private val context: Context) {
    /**
     * Set only while download() runs, so pause() on another thread can cancel it; the finally
     * block in download() clears it.
     */
    @Volatile private var transfer: ApkTransfer? = null
    private val folder = File(context.cacheDir, "app-updates").apply { mkdirs() }
    private val cache = AtomicFile(File(context.filesDir, "app-update-release.json"))
    /**
     * Picks the first of the device's supported ABIs that is arm64-v8a or x86_64, in the device's
     * preference order. It is "unsupported" otherwise, and that value is still sent in the query
     * and passed to validate.
     */
    val abi = Build.SUPPORTED_ABIS.firstOrNull { it == "arm64-v8a" || it == "x86_64" } ?: "unsupported"
    @Volatile var phase = "idle"
        private set
    @Volatile var downloaded = 0L
        private set
    @Volatile var release: ApkRelease? = null
        private set
    /**
     * Hash of the last file that passed verifyApk. Comparing it with release.sha256 decides the
     * "ready" phase and whether openInstaller accepts the file.
     */
    @Volatile private var verifiedHash: String? = null

    /**
     * Restores the cached release. Any read, JSON or validation failure is swallowed, and release
     * stays null.
     */
    init {
        runCatching {
            cache.openRead().bufferedReader().use { release = parse(JSONObject(it.readText())) }
        }
    }

    /**
     * getX throws on a missing key, while notes may be absent. Validation runs against the
     * installed signers, so a cached release that no longer fits the app is dropped on load.
     */
    private fun parse(json: JSONObject): ApkRelease = ApkRelease(
        json.getString("version"), json.getLong("versionCode"), json.getString("packageName"),
        json.getString("abi"), json.getInt("minSdk"), json.getLong("bytes"), json.getString("sha256"),
        json.getString("certificateSha256"), json.getString("downloadUrl"), json.optString("notes"),
    ).apply { validate(context.packageName, this@AppUpdateManager.abi, Build.VERSION.SDK_INT, signers(installed())) }

    fun check() {
        phase = "checking"
        try {
            val remote = fetchOfficialJson(
                "https://updates.example/api/v1/firmwares/latest?package=${context.packageName}&abi=$abi&sdk=${Build.VERSION.SDK_INT}&versionCode=${installed().longVersionCode}",
                65_536,
            )
            // A schema mismatch throws before the cache or release changes.
            require(remote.getString("schema") == "voimem-firmware/v1")
            val json = remote.optJSONObject("release")
            // The release is parsed and validated before the cache is touched, so an invalid
            // release never replaces the stored one.
            val candidate = json?.let(::parse)
            // A missing release means no update: the cache is deleted and release becomes null.
            if (json == null) cache.delete() else {
                val output = cache.startWrite()
                try {
                    output.write(json.toString().toByteArray())
                    cache.finishWrite(output)
                } catch (error: Exception) {
                    // failWrite discards the partial write, so the previous file stays intact.
                    cache.failWrite(output)
                    throw error
                }
            }
            release = candidate
        } finally {
            // This runs even on failure. The phase is "ready" only if a release exists and equals
            // the already verified hash, for example when a re-check returns the release that was
            // already downloaded.
            phase = if (verifiedHash != release?.sha256 || release == null) "idle" else "ready"
        }
    }

    fun file(candidate: ApkRelease) = File(folder, "apk-${candidate.sha256}.apk")

    fun download(): File {
        val candidate = checkNotNull(release) { "Najprv skontroluj aktualizácie." }
        candidate.validate(context.packageName, abi, Build.VERSION.SDK_INT, signers(installed()))
        check(candidate.versionCode > installed().longVersionCode) { "Máš aktuálnu alebo novšiu verziu." }
        phase = "downloading"
        val target = file(candidate)
        // Starts progress at the size of any existing .part file, so a resumed transfer reports
        // the bytes already present.
        downloaded = File("${target.path}.part").length()
        val current = ApkTransfer()
        transfer = current
        try {
            current.download(
                candidate.downloadUrl,
                candidate.bytes,
                candidate.sha256,
                target,
            ) { value, verifying ->
                downloaded = value
                phase = if (verifying) "verifying" else "downloading"
            }
            verifyApk(target, candidate)
            verifiedHash = candidate.sha256
            phase = "ready"
        } finally {
            transfer = null
            // Any exception, including a cancel from pause(), resets the phase to idle and
            // propagates.
            if (phase != "ready") phase = "idle"
        }
        return target
    }

    fun pause() {
        transfer?.cancel()
    }

    /**
     * If unknown-source installs are not allowed, this opens settings and returns
     * "permissionRequired". The caller must then call it again.
     */
    fun openInstaller(activity: Activity, apk: File): String {
        check(!VoiMemRuntime.busy && !VoiMemRuntime.recording && !VoiMemRuntime.comparing &&
            VoiMemRuntime.snapshot()["featureBusy"] != true
        ) { "Pred aktualizáciou ukonči nahrávanie a počkaj na dokončenie prepisu." }
        val candidate = checkNotNull(release) { "Najprv skontroluj aktualizácie." }
        check(candidate.versionCode > installed().longVersionCode)
        // The apk must be exactly the verified file for the current release.
        check(verifiedHash == candidate.sha256 && apk == file(candidate))
        if (!context.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ))
            return "permissionRequired"
        }
        // getUriForFile throws if this authority's provider does not cover the file's path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(
            uri, "application/vnd.android.package-archive",
        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return "installerOpened"
    }

    fun info() = installed().let { current ->
        mapOf(
            "versionName" to current.versionName, "versionCode" to current.longVersionCode, "abi" to abi,
            "canInstall" to context.packageManager.canRequestPackageInstalls(), "phase" to phase,
            "downloadedBytes" to downloaded,
            "progress" to (release?.let { downloaded.toDouble() / it.bytes } ?: 0.0),
            "release" to release?.let { mapOf(
                "version" to it.version, "versionCode" to it.versionCode,
                "bytes" to it.bytes, "notes" to it.notes, "sha256" to it.sha256,
            ) },
        )
    }

    private fun installed() = context.packageManager.getPackageInfo(
        context.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
    )

    /**
     * Each signing certificate becomes lowercase hex SHA-256. The result is an empty set without
     * signing info.
     */
    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners?.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }?.toSet().orEmpty()

    fun verifyApk(apk: File, candidate: ApkRelease) {
        candidate.validate(context.packageName, abi, Build.VERSION.SDK_INT, signers(installed()))
        // Size and hash are checked before the package is parsed.
        check(apk.length() == candidate.bytes && fileSha256(apk) == candidate.sha256) {
            "Aktualizácia je poškodená."
        }
        val archive = context.packageManager.getPackageArchiveInfo(
            apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: error("Neplatný APK balík.")
        check(archive.packageName == context.packageName &&
            archive.longVersionCode == candidate.versionCode &&
            archive.versionName == candidate.version)
        check(archive.applicationInfo?.minSdkVersion == candidate.minSdk) {
            "Požiadavky APK nesúhlasia."
        }
        // The archive's signers must equal the installed set, and that set must be exactly the one
        // certificate hash from the release.
        check(signers(archive) == signers(installed()) && signers(archive) == setOf(candidate.certificateSha256)) {
            "Podpis APK nesúhlasí."
        }
    }
}
