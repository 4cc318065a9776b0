/*
 * Keeps interface settings in a private SharedPreferences file and, on Android 13 and later,
 * mirrors the chosen UI locale into the platform's per-app locale. initialize must run before read
 * or save, because both use the lateinit context it sets. It also copies the current platform app
 * locale into "uiLocale", so the stored value follows changes made in system settings. read
 * returns every key with its default; save validates a batch, commits it, applies the locale and
 * returns a fresh read.
 */
package com.pelvatix.app

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.LocaleList

/**
 * Predvoľby rozhrania uložené v SharedPreferences; [save] každú hodnotu pred uložením overí.
 */
object UiPreferences {
    private lateinit var context: Context

    fun initialize(context: Context) {
        this.context = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty locale list is stored as "auto"; otherwise only the language of the first
            // locale is kept, so a locale such as zh-TW is stored as "zh".
            val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
            preferences().edit()
                .putString("uiLocale", if (locales.isEmpty) "auto" else locales[0].language)
                .apply()
        }
    }

    private fun preferences(): SharedPreferences = context.getSharedPreferences("texora-interface", Context.MODE_PRIVATE)

    fun read(): Map<String, Any> {
        val prefs = preferences()
        return mapOf(
            "onboardingSeen" to prefs.getBoolean("onboardingSeen", false),
            "recordingView" to (prefs.getString("recordingView", "list") ?: "list"),
            "contactsEnabled" to prefs.getBoolean("contactsEnabled", true),
            "locationEnabled" to prefs.getBoolean("locationEnabled", true),
            "locationPermissionAsked" to prefs.getBoolean("locationPermissionAsked", false),
            "chineseScript" to (prefs.getString("chineseScript", "auto") ?: "auto"),
            "language" to (prefs.getString("language", "auto") ?: "auto"),
            "autoCompress" to prefs.getBoolean("autoCompress", true),
            "uiLocale" to (prefs.getString("uiLocale", "auto") ?: "auto"),
            "autoTranscribe" to prefs.getBoolean("autoTranscribe", true),
            "autoSpeakers" to prefs.getBoolean("autoSpeakers", true),
            "textSize" to prefs.getInt("textSize", 17),
            "windowSeconds" to prefs.getInt("windowSeconds", 4),
            "showDiagnostics" to prefs.getBoolean("showDiagnostics", false),
            "highlight" to prefs.getBoolean("highlight", true)
        )
    }

    /**
     * Serializes concurrent saves so one call's validate, commit and locale steps are not
     * interleaved with another's.
     */
    @Synchronized
    fun save(values: Map<String, Any?>): Map<String, Any> {
        val editor = preferences().edit()
        // A failing require or error anywhere in the loop throws before commit, so none of the
        // batch is persisted.
        for ((key, value) in values) {
            when (key) {
                "autoTranscribe", "autoSpeakers", "locationEnabled", "onboardingSeen",
                "contactsEnabled", "autoCompress", "showDiagnostics", "highlight",
                "locationPermissionAsked" -> {
                    require(value is Boolean)
                    editor.putBoolean(key, value)
                }
                "language" -> {
                    val language = value as? String
                    // Accepts "auto" or two to three lowercase letters, such as "sk" or "haw"; a
                    // tag like "en-US" is rejected.
                    require(language != null && (language == "auto" || language.matches(Regex("[a-z]{2,3}"))))
                    editor.putString(key, language)
                }
                "windowSeconds" -> {
                    // The cast accepts any Number, so a Double 4.7 truncates to 4 and passes; a
                    // non-number fails the cast rather than require.
                    val seconds = (value as Number).toInt()
                    require(seconds in 3..5)
                    editor.putInt(key, seconds)
                }
                "textSize" -> {
                    val size = (value as Number).toInt()
                    require(size in 14..22)
                    editor.putInt(key, size)
                }
                "uiLocale" -> {
                    require(value in listOf("auto", "sk", "en", "de", "fr", "ja", "ko", "zh"))
                    editor.putString(key, value as String)
                }
                "recordingView" -> {
                    require(value in listOf("list", "tiles"))
                    editor.putString(key, value as String)
                }
                "chineseScript" -> {
                    require(value in listOf("auto", "simplified", "traditional", "unchanged"))
                    editor.putString(key, value as String)
                }
                else -> error("Neznáme nastavenie.")
            }
        }
        // commit writes synchronously and returns false on failure, which throws here before the
        // locale is changed.
        check(editor.commit()) { "Nastavenie sa nepodarilo uložiť." }
        if (values.containsKey("uiLocale") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val selected = values["uiLocale"] as String
            // "auto" becomes an empty tag list, which clears the per-app locale so the system
            // locale applies.
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(if (selected == "auto") "" else selected)
        }
        // Returns the full stored state, including keys this call did not touch.
        return read()
    }
}
