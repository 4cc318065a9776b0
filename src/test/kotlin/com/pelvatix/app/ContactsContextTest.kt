/*
 * Tests contact, location and phone-number handling through the app channel. The first test
 * searches contacts by name and number, then records a session with a location. It sets a caller
 * number and an imported file's name to drive the speaker candidates, and binds a voice profile to
 * a contact. It then turns location and contacts off, or denies permission, to check each reported
 * status. The other two tests check pure helpers: phone candidates found in text, normalisation to
 * E.164 by network country or locale, and the freshness rule for a location.
 */
package com.pelvatix.app

import android.Manifest
import android.telephony.TelephonyManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsContextTest {
    @Test
    fun contactsAreFoundAndRecordingsStoreLocationAndTheCalledContact() {
        val application = RuntimeEnvironment.getApplication()
        // The network country decides how local numbers are normalised, so 0905 123 456 becomes
        // +421905123456.
        shadowOf(application.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("sk")
        val host = Host().start()
        host.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION)
        val annaKey = host.contacts.add("Anna Nováková", "0905 123 456")
        host.contacts.add("Boris Kráľ", "0911 222 333")
        // With autoCompress set to false, the recordings made below are not compressed.
        host.call("savePreferences", mapOf("values" to mapOf("autoCompress" to false)))
        val anna = mapOf("kind" to "contact", "contactKey" to annaKey, "name" to "Anna Nováková")
        val annaPhones = anna + ("phones" to listOf("+421905123456"))
        assertEquals(listOf(anna), host.call("searchContacts", mapOf("query" to "anna")))
        // A search by number returns the match with its phones and a phoneHint flag added.
        assertEquals(listOf(annaPhones + ("phoneHint" to true)), host.call("searchContacts", mapOf("query" to "0905 123 456")))
        assertEquals(annaPhones, host.call("contact", mapOf("key" to annaKey)))

        host.location(48.15, 17.11)
        fun metadata(id: String) = host.call("metadata", mapOf("id" to id, "updates" to emptyMap<String, Any>())) as Map<*, *>
        fun location(id: String) = metadata(id)["location"] as Map<*, *>
        val id = host.record(Host.tones(300))
        // The recording stores the location set on the host, with status available.
        assertEquals(listOf("available", 48.15, 17.11), location(id).let { listOf(it["status"], it["latitude"], it["longitude"]) })

        host.call("metadata", mapOf("id" to id, "updates" to mapOf("callerNumber" to "0905 123 456")))
        fun candidates(session: String) = (host.call("voiceCandidates", mapOf("session" to session, "speaker" to 0)) as List<*>)
            .map { (it as Map<*, *>).let { c -> listOf(c["kind"], c["name"], c["phoneHint"]) } }
        // Once the session has a caller number, the matching contact comes last among the
        // candidates, flagged by phone.
        assertEquals(listOf("contact", "Anna Nováková", true), candidates(id).last())
        val profile = (host.call("profiles") as List<*>).map { (it as Map<*, *>)["id"] }.single()
        host.call("bindProfile", mapOf("id" to profile, "selection" to mapOf("kind" to "contact", "contactKey" to annaKey)))
        // After a profile is bound to the contact, that profile replaces the contact as the only
        // candidate.
        assertEquals(listOf(listOf("profile", "Anna Nováková", true)), candidates(id))
        // An imported file's name gives the caller hint (its audio is not the point here).
        val file = mapOf("uri" to "content://nowhere/1", "name" to "Hovor 0905 123 456.m4a")
        val imported = ((host.call("importFiles", mapOf("files" to listOf(file))) as List<*>).single() as Map<*, *>)["sessionId"] as String
        // The number in the file's name becomes the session's phone number, in E.164 form.
        assertEquals(listOf("+421905123456"), metadata(imported)["phoneNumbers"])
        assertEquals(listOf(listOf("profile", "Anna Nováková", true)), candidates(imported))

        host.call("savePreferences", mapOf("values" to mapOf("locationEnabled" to false, "contactsEnabled" to false)))
        assertEquals(emptyList<Any>(), host.call("searchContacts", mapOf("query" to "anna")))
        // With location turned off, the status is disabled; with it on but the permission denied,
        // the status is permission_denied.
        assertEquals("disabled", location(host.record(ShortArray(16_000)))["status"])
        host.call("savePreferences", mapOf("values" to mapOf("locationEnabled" to true)))
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("permission_denied", location(host.record(ShortArray(16_000)))["status"])
        host.close()
    }

    @Test
    fun phoneCandidatesAreWholeNumbersOfEightToFifteenDigitsNormalisedToE164() {
        val application = RuntimeEnvironment.getApplication().also(MurmurLibrary::initialize)
        // Candidates keep their original spelling. 1234567 has seven digits and 1234567890123456
        // has sixteen, so both are dropped; x12345678 is not a whole number, and the repeated +421
        // 905 123 456 is listed once.
        assertEquals(listOf("+421 905 123 456", "00421905123456", "02 1234-5678"),
            recordingPhoneCandidates("Hovor +421 905 123 456, 00421905123456; 1234567, x12345678, 02 1234-5678, 1234567890123456, +421 905 123 456"))
        // Ten distinct 10-digit numbers yield only eight candidates.
        assertEquals(8, recordingPhoneCandidates((10..19).joinToString(" a ") { "09051234$it" }).size)
        val telephony = shadowOf(application.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkCountryIso("sk")
        // A number that already has a country code keeps it, and a number too short to normalise
        // is returned unchanged.
        assertEquals(listOf("+421905123456", "+442079460958", "12"), listOf("0905 123 456", "+44 20 7946 0958", "12").map(ContactDirectory::normalize))
        // Without a network country the device's locale decides.
        telephony.setNetworkCountryIso("")
        Locale.setDefault(Locale.GERMANY)
        assertEquals("+49301234567", ContactDirectory.normalize("030 1234567"))
    }

    @Test
    fun aLocationIsFreshUpToTwoMinutesOldWithAnAccuracyUpToTenKilometres() {
        // A location counts as fresh for ages from 0 to 120,000 ms and accuracies above 0 up to
        // 10,000. A negative age, an accuracy of zero or NaN, or any value just past a limit is
        // not fresh.
        assertEquals(listOf(true, true, false, false, false, false, false),
            listOf(0L to 5f, 120_000L to 10_000f, 120_001L to 5f, -1L to 5f, 0L to 0f, 0L to Float.NaN, 0L to 10_001f)
                .map { (age, accuracy) -> freshRecordingLocation(age, accuracy) })
    }
}
