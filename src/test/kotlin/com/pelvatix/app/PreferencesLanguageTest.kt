/*
 * Checks how saved preferences reach the rest of the app: the platform application locale, the
 * message lookup in MurmurI18n.text, and Chinese script conversion. It also checks the validation
 * rules of UiPreferences.save. The first test goes through the Host's savePreferences call. The
 * other tests call UiPreferences directly after useThisApplication has initialized the singletons
 * that they read.
 */
package com.pelvatix.app

import android.app.LocaleManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesLanguageTest {
    /** For the rule checks: the singletons they read, on this test's application. */
    private fun useThisApplication() = RuntimeEnvironment.getApplication().also { MurmurLibrary.initialize(it); UiPreferences.initialize(it) }

    @Test
    fun savedPreferencesSetTheLocaleTheTextsAndTheChineseScript() {
        val host = Host().start()
        // A fresh install reports uiLocale "auto".
        assertEquals("auto", (host.call("preferences") as Map<*, *>)["uiLocale"])
        val saved = host.call("savePreferences", mapOf("values" to mapOf("uiLocale" to "en", "textSize" to 20))) as Map<*, *>
        assertEquals(listOf("en", 20), listOf(saved["uiLocale"], saved["textSize"]))
        // Saving uiLocale "en" must also set the application locales in LocaleManager, not just
        // store the value.
        assertEquals("en", RuntimeEnvironment.getApplication().getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        // Builds a word whose id is speaker + 2 and whose timing is spaced by speaker. For
        // example, speaker -1 gives id 1, start -5.0 and end -4.0.
        fun word(speaker: Int) = mapOf("id" to speaker + 2, "speaker" to speaker, "start" to speaker * 5.0, "end" to speaker * 5.0 + 1, "text" to "a")
        // Speaker -1 is shown as the unknown-voice label, and speaker 1 as "Voice 2", so the
        // displayed number is the speaker index plus one.
        assertEquals(listOf("Unknown voice", "Voice 2"), recordingLines(mapOf("words" to listOf(word(-1), word(1)))).map { it.name })
        assertEquals("Processing on your phone", MurmurI18n.text("Spracovanie prebieha v telefóne"))
        host.call("savePreferences", mapOf("values" to mapOf("language" to "zh", "chineseScript" to "traditional")))
        // With language zh and the traditional script saved, normalize converts simplified input
        // to traditional.
        assertEquals("頭髮說話", ChineseScript.normalize("头发说话", "zh"))
        host.close()
    }

    @Test
    fun eachPreferenceHasItsRuleAndOneBadValueWritesNothing() {
        useThisApplication()
        val before = UiPreferences.read()
        // Each bad pair is added to a valid highlight=false, and every one of these saves must
        // throw. The bad values cover wrong types, a region-tagged language, out-of-range numbers,
        // a string where a number is expected, unsupported choices and an unknown key.
        listOf("autoCompress" to "yes", "language" to "en-US", "windowSeconds" to 6, "windowSeconds" to "4", "textSize" to 13,
            "uiLocale" to "es", "recordingView" to "grid", "chineseScript" to "pinyin", "unknown" to true).forEach { bad ->
            assertThrows(bad.toString(), Exception::class.java) { UiPreferences.save(mapOf("highlight" to false, bad)) }
        }
        // None of the failed saves may write anything, not even the valid highlight value that
        // went with each of them.
        assertEquals(before, UiPreferences.read())
        // windowSeconds 4.9 is stored as 4, so the fraction is dropped, not rounded.
        val saved = UiPreferences.save(mapOf("language" to "yue", "windowSeconds" to 4.9, "textSize" to 22, "recordingView" to "tiles", "highlight" to false))
        assertEquals(listOf("yue", 4, 22, "tiles", false), listOf("language", "windowSeconds", "textSize", "recordingView", "highlight").map(saved::get))
    }

    @Test
    fun messagesMatchTheSlovakCatalogWholeOrByTemplate() {
        useThisApplication()
        UiPreferences.save(mapOf("uiLocale" to "de"))
        // Under German, a whole catalog match and the "Hlas N" template both translate, and the
        // template keeps its number (12). A string with no German entry comes back unchanged.
        assertEquals(listOf("Stoppen", "Stimme 12", "Hlasový záznam"), listOf("Zastaviť", "Hlas 12", "Hlasový záznam").map(MurmurI18n::text))
        UiPreferences.save(mapOf("uiLocale" to "sk"))
        // Under sk the source text is returned as it is.
        assertEquals("Hlas 3", MurmurI18n.text("Hlas 3"))
        // Automatic follows the device's language, and one without a catalog reads English.
        UiPreferences.save(mapOf("uiLocale" to "auto"))
        // Spanish has no catalog, so automatic mode falls back to English.
        Locale.setDefault(Locale("es", "ES"))
        assertEquals("Voice 3", MurmurI18n.text("Hlas 3"))
    }

    @Test
    fun scriptConversionTakesTheLongestDictionaryMatch() {
        useThisApplication()
        // Phrases beat their characters (头发 alone would give 頭發; 乾 alone gives 干), the first
        // candidate is kept, and characters outside the dictionary are copied.
        assertEquals("頭髮沒關係後了", ChineseScript.convert("头发没关系后了", "traditional"))
        assertEquals("干净乾隆x", ChineseScript.convert("乾淨乾隆x", "simplified"))
        // The "unchanged" script returns the input untouched, and an unknown script name throws
        // IllegalArgumentException.
        assertEquals("乾淨", ChineseScript.convert("乾淨", "unchanged"))
        assertThrows(IllegalArgumentException::class.java) { ChineseScript.convert("乾", "pinyin") }
        UiPreferences.save(mapOf("chineseScript" to "auto"))
        // With chineseScript "auto", zh text is converted to simplified, while ja text is left as
        // written.
        assertEquals(listOf("说话", "說話"), listOf("zh", "ja").map { ChineseScript.normalize("說話", it) })
    }
}
