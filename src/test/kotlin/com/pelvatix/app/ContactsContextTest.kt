package com.pelvatix.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The phone book's part: the queries ContactDirectory makes, over two contacts. */
class FakeContacts : ContentProvider() {
    private val people = listOf(
        mapOf("_id" to 1L, "lookup" to "key-anna", "display_name" to "Anna Nováková", "number" to "0905 123 456"),
        mapOf("_id" to 2L, "lookup" to "key-boris", "display_name" to "Boris Kráľ", "number" to "0911 222 333"))
    private fun digits(value: String) = value.filter(Char::isDigit).takeLast(9)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val path = uri.pathSegments; val last = uri.lastPathSegment.orEmpty()
        val rows = when {
            path[0] == "phone_lookup" -> people.filter { digits(it["number"] as String) == digits(last) }
            path[0] == "data" -> people.filter { it["_id"].toString() == args!![0] }
            path.getOrNull(1) == "filter" -> people.filter { (it["display_name"] as String).contains(last, ignoreCase = true) }
            path.getOrNull(1) == "lookup" -> people.filter { it["lookup"] == path[2] }
            else -> people.filter { it["_id"].toString() == last }
        }
        // Phone.NUMBER is the data table's "data1".
        return MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[if (it == "data1") "number" else it] }) } }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ContactsContextTest {
    @Test
    fun contactsAreFoundAndRecordingsStoreLocationAndTheCalledContact() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(application.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("sk")
        ShadowContentResolver.registerProviderInternal("com.android.contacts", FakeContacts().apply { onCreate() })
        val host = Host().start()
        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        val anna = mapOf("kind" to "contact", "contactKey" to "key-anna", "name" to "Anna Nováková")
        val annaPhones = anna + ("phones" to listOf("+421905123456"))
        assertEquals(listOf(anna), host.call("searchContacts", mapOf("query" to "anna")))
        assertEquals(listOf(annaPhones + ("phoneHint" to true)), host.call("searchContacts", mapOf("query" to "0905 123 456")))
        assertEquals(annaPhones, host.call("contact", mapOf("key" to "key-anna")))

        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.15; longitude = 17.11; accuracy = 12f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        fun metadata(id: String) = host.call("metadata", mapOf("id" to id, "updates" to emptyMap<String, Any>())) as Map<*, *>
        fun location(id: String) = metadata(id)["location"] as Map<*, *>
        val id = host.record(Host.tones(300))
        assertEquals(listOf("available", 48.15, 17.11), location(id).let { listOf(it["status"], it["latitude"], it["longitude"]) })

        host.call("metadata", mapOf("id" to id, "updates" to mapOf("callerNumber" to "0905 123 456")))
        fun candidates(session: String) = (host.call("voiceCandidates", mapOf("session" to session, "speaker" to 0)) as List<*>)
            .map { (it as Map<*, *>).let { c -> listOf(c["kind"], c["name"], c["phoneHint"]) } }
        assertEquals(listOf("contact", "Anna Nováková", true), candidates(id).last())
        val profile = (host.call("profiles") as List<*>).map { (it as Map<*, *>)["id"] }.single()
        host.call("bindProfile", mapOf("id" to profile, "selection" to mapOf("kind" to "contact", "contactKey" to "key-anna")))
        assertEquals(listOf(listOf("profile", "Anna Nováková", true)), candidates(id))
        // An imported file's name gives the caller hint (its audio is not the point here).
        val file = mapOf("uri" to "content://nowhere/1", "name" to "Hovor 0905 123 456.m4a")
        val imported = ((host.call("importFiles", mapOf("files" to listOf(file))) as List<*>).single() as Map<*, *>)["sessionId"] as String
        assertEquals(listOf("+421905123456"), metadata(imported)["phoneNumbers"])
        assertEquals(listOf(listOf("profile", "Anna Nováková", true)), candidates(imported))

        host.call("savePreferences", mapOf("values" to mapOf("locationEnabled" to false, "contactsEnabled" to false)))
        assertEquals(emptyList<Any>(), host.call("searchContacts", mapOf("query" to "anna")))
        assertEquals("disabled", location(host.record(ShortArray(16_000)))["status"])
        host.call("savePreferences", mapOf("values" to mapOf("locationEnabled" to true)))
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("permission_denied", location(host.record(ShortArray(16_000)))["status"])
        host.close()
    }

    @Test
    fun phoneCandidatesAreWholeNumbersOfEightToFifteenDigitsNormalisedToE164() {
        val application = RuntimeEnvironment.getApplication().also(MurmurLibrary::initialize)
        assertEquals(listOf("+421 905 123 456", "00421905123456", "02 1234-5678"),
            recordingPhoneCandidates("Hovor +421 905 123 456, 00421905123456; 1234567, x12345678, 02 1234-5678, 1234567890123456, +421 905 123 456"))
        assertEquals(8, recordingPhoneCandidates((10..19).joinToString(" a ") { "09051234$it" }).size)
        val telephony = shadowOf(application.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkCountryIso("sk")
        assertEquals(listOf("+421905123456", "+442079460958", "12"), listOf("0905 123 456", "+44 20 7946 0958", "12").map(ContactDirectory::normalize))
        // Without a network country the device's locale decides.
        telephony.setNetworkCountryIso("")
        Locale.setDefault(Locale.GERMANY)
        assertEquals("+49301234567", ContactDirectory.normalize("030 1234567"))
    }

    @Test
    fun aLocationIsFreshUpToTwoMinutesOldWithAnAccuracyUpToTenKilometres() {
        assertEquals(listOf(true, true, false, false, false, false, false),
            listOf(0L to 5f, 120_000L to 10_000f, 120_001L to 5f, -1L to 5f, 0L to 0f, 0L to Float.NaN, 0L to 10_001f)
                .map { (age, accuracy) -> freshRecordingLocation(age, accuracy) })
    }
}
