/*
 * Translates every line of a recording with an on-device ML Kit translator and stores the result
 * for each target language. After both language tags pass validation, it downloads the model pair
 * if needed, waiting up to ten minutes. It then translates one line at a time with a 90-second
 * limit per line, reporting progress after each. Translations and SHA-256 fingerprints of the
 * source texts are keyed by each line's first id, then stored in translations.json under the
 * target code, replacing any earlier entry for that language.
 */
package com.pelvatix.app

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object MurmurTranslation {
    fun translate(id: String, source: String, target: String): Map<String, Any?> {
        require(source != target)
        require(
            TranslateLanguage.fromLanguageTag(source) != null &&
                TranslateLanguage.fromLanguageTag(target) != null)
        { "Jazyk prekladu nie je podporovaný." }
        val lines = recordingLines(MurmurLibrary.read(id))
        val translator = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(source).setTargetLanguage(target).build())
        // The finally block closes the translator even when a download or line times out or the
        // job stops early.
        try {
            MurmurJobs.progress("Pripravujem jazykové modely prekladu…", 0.0)
            Tasks.await(
                translator.downloadModelIfNeeded(DownloadConditions.Builder().build()),
                10, TimeUnit.MINUTES)
            val translation = JSONObject().put("sourceLanguage", source)
                .put("targetLanguage", target)
            val hashes = JSONObject()
            lines.forEachIndexed { index, line ->
                MurmurJobs.checkCancelled()
                val value = Tasks.await(translator.translate(line.text), 90, TimeUnit.SECONDS)
                translation.put(line.ids.first().toString(), value)
                // Stored under the same key as the translation it belongs to.
                hashes.put(line.ids.first().toString(), fingerprint(line.text))
                MurmurJobs.progress("Prekladám repliku ${index + 1} z ${lines.size}…",
                    (index + 1.0) / lines.size.coerceAtLeast(1))
            }
            translation.put("sourceHashes", hashes)
            val file = File(MurmurLibrary.folder(id), "translations.json")
            val all = MurmurLibrary.readJson(file)
            all.put(target, translation)
            MurmurLibrary.writeJson(file, all)
            return MurmurLibrary.read(id)
        } finally { translator.close() }
    }

    /**
     * Hashes the text's UTF-8 bytes. Each byte, negative ones included, formats as two lowercase
     * hex digits, giving 64 characters.
     */
    fun fingerprint(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
