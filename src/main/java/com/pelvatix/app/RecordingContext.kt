/*
 * Gathers context for a recording (matching contacts and a one-shot device location) and stores it
 * through MurmurLibrary.updateContext. Location runs on the single worker thread, with a 15-second
 * timeout posted to the main looper, and every outcome is saved as a "location" status map
 * followed by MurmurJobs.libraryChanged(). Contact lookups are cached under this object's lock.
 */
package com.pelvatix.app

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object RecordingContext {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val context get() = MurmurLibrary.context

    fun locationAllowed(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun status(): Map<String, Boolean> = mapOf(
        "contactsGranted" to ContactDirectory.allowed(),
        "locationGranted" to locationAllowed()
    )

    /**
     * Sets the location status to "unknown_import" rather than starting a location lookup, and
     * caps the source name at 500 characters.
     */
    fun imported(id: String, name: String) {
        MurmurLibrary.updateContext(id, mapOf(
            "sourceName" to name.take(500),
            "phoneNumbers" to recordingPhoneCandidates(name).map(ContactDirectory::normalize),
            "location" to mapOf("status" to "unknown_import")
        ))
    }

    // Contact lookups keyed by the joined phone numbers, reused for one minute.
    private val hints = mutableMapOf<String, Pair<Long, List<Map<String, Any?>>>>()
    /**
     * Merges the stored numbers with candidates from the cached title; candidates ["123","456"]
     * give the cache key "123|456", reused while younger than 60000 ms. A failing lookup adds
     * nothing, and matches are deduplicated by contactKey.
     */
    @Synchronized fun phoneContacts(id: String): List<Map<String, Any?>> {
        if (!ContactDirectory.allowed()) return emptyList()
        val metadata = MurmurLibrary.metadata(id)
        val stored = metadata.optJSONArray("phoneNumbers") ?: JSONArray()
        val values = (0 until stored.length()).map(stored::getString)
        val name = RecordingEdits.cached(id).title
        val candidates = values + recordingPhoneCandidates(name ?: "").map(ContactDirectory::normalize)
        val key = candidates.distinct().joinToString("|")
        val now = SystemClock.elapsedRealtime()
        hints[key]?.takeIf { now - it.first < 60_000 }?.let { return it.second }
        val results = candidates.distinct().flatMap { number ->
            runCatching { ContactDirectory.lookup(number) }.getOrDefault(emptyList())
        }.distinctBy { it["contactKey"] }
        // Over 200 keys, the whole cache is dropped before the new entry is added, so it never
        // holds more than 201 entries.
        if (hints.size > 200) hints.clear()
        hints[key] = now to results
        return results
    }
    @Synchronized fun clearHints() = hints.clear()

    fun start(id: String) {
        // Only an explicit false disables location, so a missing preference leaves it on.
        if (UiPreferences.read()["locationEnabled"] == false) return save(id, mapOf("status" to "disabled"))
        if (!locationAllowed()) return save(id, mapOf("status" to "permission_denied"))
        save(id, mapOf("status" to "locating"))
        val manager = context.getSystemService(LocationManager::class.java)
        worker.execute {
            // GPS is tried before network, and an exception from the provider check counts as no
            // provider.
            val provider = try { listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull(manager::isProviderEnabled) } catch (_: Throwable) { null }
            if (provider == null) return@execute save(id, mapOf("status" to "unavailable"))
            val cancel = CancellationSignal()
            // Cancelling the signal makes a late callback see isCanceled and leave the saved
            // "unavailable" status alone.
            val timeout = Runnable { cancel.cancel(); save(id, mapOf("status" to "unavailable")) }
            main.postDelayed(timeout, 15_000)
            try {
                manager.getCurrentLocation(provider, cancel, worker) { location ->
                    main.removeCallbacks(timeout)
                    if (!cancel.isCanceled) save(id, location?.let { serialize(it) } ?: mapOf("status" to "unavailable"))
                }
            } catch (_: Exception) {
                main.removeCallbacks(timeout)
                cancel.cancel()
                save(id, mapOf("status" to "unavailable"))
            }
        }
    }

    internal fun serialize(location: Location): Map<String, Any?> {
        // Converts the nanosecond age to milliseconds, so 2_500_000_000 ns becomes 2500 ms.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        if (!freshRecordingLocation(age, location.accuracy)) return mapOf("status" to "unavailable")
        return mapOf("status" to "available", "latitude" to location.latitude, "longitude" to location.longitude,
            "accuracyMeters" to location.accuracy.toDouble(), "capturedAtMs" to location.time,
            "source" to "device-at-recording-start", "provider" to location.provider)
    }

    private fun save(id: String, value: Map<String, Any?>) {
        // Storage or notification failures are swallowed so neither the worker thread nor the
        // location callback throws.
        runCatching { MurmurLibrary.updateContext(id, mapOf("location" to value)); MurmurJobs.libraryChanged() }
    }
}
