/*
 * Translates Slovak source strings into the UI language by reverse lookup: it finds the key whose
 * value in the sk catalog matches the message, then returns that key's entry from the target
 * catalog. Catalogs are read from app assets on first use and cached, under a lock.
 */
package com.pelvatix.app

import java.util.Locale
import org.json.JSONObject

object MurmurI18n {
    private val catalogs = mutableMapOf<String, JSONObject>()

    @Synchronized
    fun catalog(code: String): JSONObject = catalogs.getOrPut(code) {
        MurmurLibrary.context.assets.open("flutter_assets/assets/l10n/$code.json")
            .bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    }

    fun text(message: String): String {
        val locale = UiPreferences.read()["uiLocale"] as String
        val language = if (locale == "auto") Locale.getDefault().language else locale
        if (language == "sk") return message
        val source = catalog("sk")
        // Languages without their own catalog fall back to en.
        val target = catalog(if (language in listOf("en", "de", "fr", "ja", "ko", "zh")) language else "en")
        source.keys().forEach { key ->
            val value = source.getString(key)
            // The first matching key wins; if the target lacks that key, the message is returned
            // unchanged.
            if (value == message) return target.optString(key, message)
            // Keys starting with "n" hold templates with numbered {0}, {1}... placeholders
            if (key.startsWith("n") && Regex("\\{[0-9]+\\}").containsMatchIn(value)) {
                // For example, the template "A {0}" matches the message "A 3", capturing "3",
                // which then replaces {0} in the target template.
                val pattern = Regex("\\{[0-9]+\\}").split(value).joinToString("(.*?)") { Regex.escape(it) }
                val match = Regex("^$pattern$", RegexOption.DOT_MATCHES_ALL).matchEntire(message) ?: return@forEach
                return target.optString(key, value)
                    .let { format -> match.groupValues.drop(1).foldIndexed(format) { index, acc, part -> acc.replace("{$index}", part) } }
            }
        }
        return message
    }
}
