/*
 * Stores per-recording data as JSON files under the app's files directory, with session folders
 * resolved through SavedSessionPaths. initialize must run before any other call, because the
 * context stays unset until then. Metadata changes read the whole JSON, modify it and rewrite it
 * through AtomicFile inside synchronized methods. list joins saved comparison rows with edited
 * transcripts, voice profiles and metadata, then filters and previews them by a folded query. read
 * merges edits, audio info, metadata and translations whose source text still matches, while trash
 * moves a session folder aside only when no processing is running.
 */
package com.pelvatix.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

object MurmurLibrary {
    lateinit var context: Context
        private set
    fun initialize(ctx: Context) { context = ctx.applicationContext; VoiceProfiles.initialize(ctx) }
    fun folder(id: String): File = SavedSessionPaths(File(context.filesDir, "m0-sessions")).session(id)

    fun readJson(file: File): JSONObject {
        if (!file.isFile) return JSONObject()
        // Files over 32 MiB throw IllegalArgumentException before any text is read.
        require(file.length() <= 32L * 1024L * 1024L) { "Súbor je príliš veľký." }
        return JSONObject(file.readText())
    }

    fun writeJson(file: File, data: JSONObject) {
        file.parentFile!!.mkdirs()
        // AtomicFile replaces the file as a whole, so a reader sees either the old content or the
        // new content; on any Throwable the partial write is discarded and the error rethrown.
        val atomic = AtomicFile(file); val stream = atomic.startWrite()
        try { stream.write(data.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream) } catch (e: Throwable) { atomic.failWrite(stream); throw e }
    }

    fun metadata(id: String) = readJson(File(folder(id), "murmur-meta.json"))

    @Synchronized fun updateContext(id: String, values: Map<String, Any?>) {
        // Throws IllegalStateException for an unknown session instead of letting writeJson create
        // its folder.
        check(folder(id).isDirectory); val data = metadata(id)
        values.forEach { (key, value) -> data.put(key, JSONObject.wrap(value)) }
        writeJson(File(folder(id), "murmur-meta.json"), data)
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized fun metadata(id: String, updates: Map<String, Any?>): Map<String, Any?> {
        // Every key is validated before the single write at the end, so one bad key throws and
        // discards every change in the call.
        val data = metadata(id)
        updates.forEach { (key, value) ->
            when (key) {
                "favorite" -> { require(value is Boolean); data.put(key, value) }
                "note", "noteDraft" -> { require(value is String && value.length <= 50_000); data.put(key, value) }
                "callerNumber" -> {
                    require(value is String && value.length <= 40)
                    val phone = ContactDirectory.normalize(value)
                    // A blank result clears the number; otherwise the normalized form must hold 8
                    // to 15 digits.
                    require(phone.isBlank() || (phone.count { it.isDigit() } in 8..15)); data.put("callerNumber", phone)
                    // phoneNumbers mirrors callerNumber as a list of zero or one entry.
                    val phones = listOf(phone).filter { it.isNotBlank() }
                    data.put("phoneNumbers", JSONArray(phones)); RecordingContext.clearHints()
                }
                "locationLabel" -> { require(value is String && value.length <= 120); data.put(key, value.trim()) }
                "participants" -> { require(value is List<*> && value.size <= 50 && value.all { it is String && it.matches(Regex("[a-zA-Z0-9-]{1,80}")) }); data.put(key, JSONArray(value)) }
                else -> error("Neznáme metadáta.")
            }
        }
        writeJson(File(folder(id), "murmur-meta.json"), data); return jsonValue(data) as Map<String, Any?>
    }

    private fun fold(value: String): String {
        // NFD splits accented letters into base plus mark, and removing the marks turns "Čaj" into
        // "caj", so searches ignore accents and case.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized.replace(Regex("\\p{M}"), "").lowercase()
    }

    fun list(query: String): List<Map<String, Any?>> {
        return SavedComparisons.store.list().mapNotNull { row ->
            val id = row["sessionId"] as String
            val edited = RecordingEdits.read(id)["words"] as? List<*> ?: emptyList<Any>()
            val words = edited.map { it as Map<*, *> }
            val editedTranscript = joinWords(words.map { it["text"].toString() })
            // Edited words without a numeric speaker count as -1; when no edited words exist,
            // detectedSpeakers from the row is used.
            val speakers = if (words.isNotEmpty()) words.map { (it["speaker"] as? Number)?.toInt() ?: -1 }.toSet() else (row["detectedSpeakers"] as? List<*>)?.map { (it as Number).toInt() }?.toSet().orEmpty()
            // Counts distinct person keys, so two speaker indexes that map to the same person
            // count once.
            val savedSpeakers = speakers
                .filter { it != -1 }
                .map { VoiceProfiles.personKey(id, it) }
                .toSet()
                .size
            @Suppress("UNCHECKED_CAST") val metadataValues = jsonValue(metadata(id)) as Map<String, Any?>
            val needle = fold(query.trim())
            val matchesMetadata = listOfNotNull(row["title"], row["namedSpeakers"], editedTranscript, metadataValues["note"], metadataValues["locationLabel"], metadataValues["location"], metadataValues["phoneNumbers"]).joinToString(" ").let(::fold).contains(needle)
            // An empty query keeps every row.
            if (needle.isNotEmpty() && !matchesMetadata) null
            else {
                // Preview snippet starts a little before the first transcript match
                val folded = fold(editedTranscript)
                // If the match is only in metadata, indexOf gives -1 and the preview starts at 0.
                // For a match at 100 with a 4-character needle, safeStart is 65 and the end is
                // max(215, 104) = 215, capped at the transcript length.
                val start = if (needle.isEmpty()) 0 else folded.indexOf(needle).coerceAtLeast(0)
                val safeStart = (start - 35).coerceAtLeast(0)
                val preview = (if (safeStart > 0) "…" else "") + editedTranscript.substring(safeStart, minOf(editedTranscript.length, maxOf(safeStart + 150, start + needle.length)))
                // Later maps win on duplicate keys, so metadata values override row fields.
                row + mapOf("preview" to preview, "speakerCount" to savedSpeakers, "hasUnknownSpeakers" to speakers.contains(-1)) + metadataValues
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun read(id: String): Map<String, Any?> {
        val edits = RecordingEdits.read(id); val translations = readJson(File(folder(id), "translations.json"))
        // Each line is keyed by its first word id, matching the numeric segment keys stored in
        // translations.
        val hashes = recordingLines(edits).associate { it.ids.first().toString() to MurmurTranslation.fingerprint(it.text) }
        // Drop translated segments whose source text no longer matches the stored hash
        translations.keys().asSequence().toList().forEach { target ->
            val entry = translations.getJSONObject(target); val saved = entry.optJSONObject("sourceHashes") ?: JSONObject()
            // Only the returned copy is pruned; translations.json is not rewritten. A segment with
            // no saved hash is also dropped.
            entry.keys().asSequence().filter { it.matches(Regex("[0-9]+")) }.toList().forEach { segment -> if (saved.optString(segment) != hashes[segment]) entry.remove(segment) }
        }
        return edits + RecordingAudio.info(id) + (jsonValue(metadata(id)) as Map<String, Any?>) + mapOf("translations" to jsonValue(translations), "voiceIdentities" to VoiceProfiles.recordingInfo(id))
    }

    fun trash(id: String) {
        check(!VoiMemRuntime.busy && !VoiMemRuntime.comparing && !VoiMemRuntime.recording) { "Najprv dokonči spracovanie." }
        check(!MurmurJobs.hasUnfinished(id)) { "Najprv zastav úlohu tejto nahrávky vo fronte." }
        MurmurPlayback.stop(); val source = SavedComparisons.store.session(id); val trash = File(context.filesDir, "trash").apply { mkdirs() }
        // The timestamp suffix keeps repeated trashing of the same id from colliding, and a failed
        // rename throws IllegalStateException.
        check(source.renameTo(File(trash, "$id-${System.currentTimeMillis()}"))) { "Nahrávku sa nepodarilo presunúť do koša." }
    }
}
