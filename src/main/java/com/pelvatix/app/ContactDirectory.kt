/*
 * Reads the device phone book through the contacts provider and returns each match as a map with
 * kind, contactKey, name and, where resolved, normalized phones. Every public query first checks
 * allowed(), which needs both the contacts permission and the contactsEnabled preference. If the
 * check fails, search and lookup return an empty list, while get throws. search merges name-filter
 * matches with phone matches from lookup, keyed by lookup key so that each contact appears once.
 */
package com.pelvatix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale

/** Looks up phone-book contacts when access is granted and enabled. */
object ContactDirectory {
    private val context: Context get() = MurmurLibrary.context

    /**
     * A missing contactsEnabled key counts as enabled; only an explicit false turns access off.
     */
    fun allowed(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED &&
            (UiPreferences.read()["contactsEnabled"] != false)

    fun status(): Map<String, Boolean> = mapOf("granted" to allowed())

    fun normalize(number: String): String {
        // The formatting country comes from the network, then the default locale, then SK. Any
        // exception while reading the network country is treated as a blank value.
        val iso = try {
            context.getSystemService(TelephonyManager::class.java)
                .networkCountryIso.uppercase(Locale.ROOT)
        } catch (_: Throwable) {
            ""
        }.ifBlank { Locale.getDefault().country }.ifBlank { "SK" }
        // When E.164 formatting returns null, the number is only stripped by normalizeNumber.
        return PhoneNumberUtils.formatNumberToE164(number, iso)
            ?: PhoneNumberUtils.normalizeNumber(number)
    }

    /** Resolves one contact by its lookup key. */
    fun get(key: String): Map<String, Any?> {
        check(allowed()) { "Povoľ prístup ku kontaktom alebo zadaj meno ručne." }
        require(key.length in 1..2048)
        // lookupContact maps the key to the contact's current URI even if its row id has changed,
        // and returns null when the contact is gone.
        val contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key)
        val resolved = ContactsContract.Contacts.lookupContact(context.contentResolver, contactUri)
            ?: error("Kontakt sa už v adresári nenašiel. Vyhľadaj ho znova.")
        context.contentResolver.query(
            resolved, arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            ), null, null, null
        )?.use {
            if (it.moveToFirst()) {
                // Only the first row is used. A null cursor or an empty result falls through to
                // the error below.
                return contact(it.getLong(0), it.getString(1), it.getString(2))
            }
        }
        error("Kontakt sa už v adresári nenašiel. Vyhľadaj ho znova.")
    }

    private fun contact(id: Long, token: String, rawName: String?): Map<String, Any?> {
        val phones = ArrayList<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
            arrayOf(id.toString()), null
        )?.use { while (it.moveToNext() && phones.size < 20)
            // At most 20 non-null numbers are read. Because distinct runs after normalization, two
            // spellings of one number end up as a single entry.
            it.getString(0)?.let { number -> phones.add(normalize(number)) } }
        // Names are capped at 200 characters, and blank or missing names become Kontakt.
        val name = rawName?.take(200)?.takeIf { it.isNotBlank() } ?: "Kontakt"
        return mapOf(
            "kind" to "contact",
            "contactKey" to token,
            "name" to name,
            "phones" to phones.distinct()
        )
    }

    fun search(query: String): List<Map<String, Any?>> {
        if (!allowed()) return emptyList()
        val clean = query.trim().take(120)
        if (clean.isEmpty()) return emptyList()
        // Entries are keyed by lookup key. A repeated key overwrites its entry but keeps its first
        // position, and the loop stops at 40 distinct contacts.
        val out = LinkedHashMap<String, Map<String, Any?>>()
        context.contentResolver.query(
            Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(clean)
            ),
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            ), null, null,
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} ASC"
        )?.use {
            while (it.moveToNext() && out.size < 40) {
                // Rows without a lookup key are skipped, since that key is both the map key and
                // the contactKey that get resolves.
                val token = it.getString(1) ?: continue
                val name = it.getString(2) ?: "Kontakt"
                out[token] = mapOf(
                    "kind" to "contact", "contactKey" to token, "name" to name
                )
            }
        }
        // Queries with at least three digits are also matched as phone numbers.
        if (clean.count { it.isDigit() } >= 3)
            // A phone match replaces a name match with the same key, adding phones and phoneHint,
            // and new matches are appended at the end. take(40) then trims the merged list back to
            // 40.
            lookup(clean).forEach { out[it["contactKey"] as String] = it }
        return out.values.toList().take(40)
    }

    fun lookup(number: String): List<Map<String, Any?>> {
        // Inputs with fewer than 3 or more than 15 digits are ignored; for example, "12 34" has 4
        // digits and is searched.
        if (!allowed() || number.count { it.isDigit() } !in 3..15) return emptyList()
        val out = LinkedHashMap<String, Map<String, Any?>>()
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalize(number))
        )
        context.contentResolver.query(
            uri, arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER
            ), null, null, null
        )?.use {
            while (it.moveToNext() && out.size < 10) {
                val token = it.getString(1) ?: continue
                val name = it.getString(2) ?: "Kontakt"
                // The stored number falls back to the caller's input. Each result carries one
                // normalized phone, and at most 10 contacts are returned.
                val stored = it.getString(3) ?: number
                out[token] = mapOf(
                    "kind" to "contact", "contactKey" to token, "name" to name,
                    "phones" to listOf(normalize(stored)), "phoneHint" to true
                )
            }
        }
        return out.values.toList()
    }
}
