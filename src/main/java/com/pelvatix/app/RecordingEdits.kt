/*
 * Keeps an append-only journal of user corrections for each saved recording session and projects
 * it over that session's transcript. Most edit methods read the transcript through source, load
 * the journal through load (cached per session), check the request against both, then pass one new
 * RecordingEdit to append. append rewrites the whole JSON journal through AtomicFile and replaces
 * the cached projection. Loads, appends and every public edit method share writeLock, so the
 * checks and the write see the same journal. initialize must run before anything else, because the
 * file roots are lateinit.
 */
package com.pelvatix.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object RecordingEdits {
    private lateinit var files: File
    private lateinit var paths: SavedSessionPaths
    /**
     * Projections by session id; after the first load, reads come from here until forgetCached
     * drops the entry.
     */
    private val cache = ConcurrentHashMap<String, CorrectionProjection>()
    private val writeLock = Any()

    fun initialize(context: Context) {
        files = context.filesDir
        paths = SavedSessionPaths(File(files, "m0-sessions"))
    }
    private fun file(id: String) = AtomicFile(File(paths.session(id), "corrections-v1.json"))

    /**
     * Seeds an empty projection and overwrites any cached one, so the next load for this id skips
     * the disk.
     */
    fun register(id: String) { cache[id] = CorrectionProjection() }
    fun load(id: String): CorrectionProjection = synchronized(writeLock) {
        cache[id] ?: run {
            val file = file(id)
            // A leftover .bak from an interrupted write still counts as an existing journal,
            // because AtomicFile.openRead restores from it.
            val loaded = if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                CorrectionProjection()
            } else {
                // Same 16,777,216-byte ceiling that append enforces on what it writes.
                require(file.baseFile.length() <= 16_777_216L) { "Súbor opráv je príliš veľký." }
                val record = JSONObject(file.openRead().bufferedReader().use { it.readText() })
                // Rejects a journal whose schema or stored session id does not match the requested
                // id.
                requireCorrectionJournalIdentity(record.getString("schema"), record.getString("sessionId"), id)
                val array = record.getJSONArray("operations")
                CorrectionProjection((0 until array.length()).map { index ->
                    val operation = array.getJSONObject(index)
                    // Absent keys become an empty list or null, mirroring append, which omits
                    // empty word lists and null fields.
                    val ids = operation.optJSONArray("wordIds")
                    RecordingEdit(operation.getString("id"), operation.getString("kind"),
                        operation.getLong("at"),
                        if (ids == null) emptyList() else (0 until ids.length()).map(ids::getLong),
                        if (operation.has("text")) operation.optString("text") else null,
                        if (operation.has("speaker")) operation.optInt("speaker") else null,
                        if (operation.has("name")) operation.optString("name") else null,
                        if (operation.has("target")) operation.optString("target") else null)
                })
            }
            loaded.also { cache[id] = it }
        }
    }
    /**
     * Lock-free and never touches disk; an uncached id gets a fresh empty projection that is not
     * stored.
     */
    fun cached(id: String) = cache[id] ?: CorrectionProjection()
    private fun append(id: String, operation: RecordingEdit): CorrectionProjection = synchronized(writeLock) {
        val prior = load(id)
        // Caps the journal at 10,000 operations, counting undo entries.
        require(prior.operations.size < 10_000) { "História opráv je plná." }
        val next = CorrectionProjection(prior.operations + operation)
        // The entire journal is re-encoded on each append, not just the new operation.
        val encoded = JSONObject().put("schema", CORRECTION_JOURNAL_SCHEMA).put("sessionId", id)
            .put("operations", JSONArray(next.operations.map { edit -> JSONObject()
                .put("id", edit.id).put("kind", edit.kind).put("at", edit.at).apply {
                if (edit.wordIds.isNotEmpty()) put("wordIds", JSONArray(edit.wordIds))
                edit.text?.let { put("text", it) }; edit.speaker?.let { put("speaker", it) }
                edit.name?.let { put("name", it) }
                edit.target?.let { put("target", it) }
            } })).toString()
        require(encoded.toByteArray().size <= 16_777_216)
        val file = file(id)
        val output = file.startWrite()
        // On any failure, failWrite leaves the previous journal in place and the error propagates,
        // so the cache below is not updated.
        try { output.write(encoded.toByteArray()); file.finishWrite(output) }
        catch (error: Throwable) { file.failWrite(output); throw error }
        cache[id] = next
        next
    }
    /**
     * Each operation gets a random UUID and the wall-clock time in milliseconds.
     */
    private fun op(kind: String, ids: List<Long> = emptyList(), text: String? = null,
        speaker: Int? = null, name: String? = null, target: String? = null) =
        RecordingEdit(UUID.randomUUID().toString(), kind, System.currentTimeMillis(), ids, text, speaker, name, target)

    fun source(id: String): Map<String, Any?> {
        paths.session(id)
        // While a session is still recording or busy, the live runtime view is used instead of
        // report.json.
        VoiMemRuntime.editingSource(id)?.takeIf { it["recording"] == true || it["busy"] == true }?.let { return it }
        val report = File(paths.session(id), "report.json")
        // report.json must be a regular file of 1 byte to 16 MiB.
        require(report.isFile && report.length() in 1L..16_777_216L) { "Ukončená nahrávka sa nenašla." }
        @Suppress("UNCHECKED_CAST")
        return jsonValue(JSONObject(report.readText())) as Map<String, Any?>
    }

    /**
     * Throws if the source has no "words" list or an entry is not a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun words(source: Map<String, Any?>) = (source["words"] as List<*>).map { it as Map<String, Any?> }
    /**
     * Names from the projection win over source names with the same key, because the right-hand
     * map of + takes precedence.
     */
    fun read(id: String): Map<String, Any?> {
        val source = source(id)
        val projection = load(id)
        @Suppress("UNCHECKED_CAST")
        return source + mapOf("sessionId" to id, "words" to projection.project(words(source)),
            "names" to ((source["names"] as? Map<String, Any?>).orEmpty() + projection.names),
            "title" to projection.title, "lastEditId" to projection.lastEditId,
            "editCount" to projection.active.size)
    }

    /**
     * Speakers whose name is blank are left out of namedSpeakers.
     */
    fun metadata(id: String): Map<String, Any?> {
        val projection = load(id)
        return mapOf("title" to projection.title, "editCount" to projection.active.size,
            "lastEditId" to projection.lastEditId,
            "namedSpeakers" to projection.names.filterValues { it.isNotBlank() })
    }

    fun deleteLines(id: String, requested: List<Long>) = synchronized(writeLock) {
        val ids = validatedEditIds(requested, words(source(id))); load(id).requireWholeTextEdits(ids.toSet())
        append(id, op("delete", ids)); VoiMemRuntime.emit()
    }
    fun text(id: String, requested: List<Long>, replacement: String) = synchronized(writeLock) {
        val all = words(source(id)); val ids = validatedEditIds(requested, all); val idSet = ids.toSet()
        val selectedIndexes = all.indices.filter { (all[it]["id"] as Number).toLong() in idSet }
        // Selected words must be consecutive in source order: indexes 3,4,5 give 5-3+1 = 3,
        // matching the size; indexes 3,5 give 3 against 2 and fail.
        require(selectedIndexes.last() - selectedIndexes.first() + 1 == selectedIndexes.size) {
            "Opravovať možno iba súvislý úsek."
        }
        val trimmed = replacement.trim(); require(trimmed.length in 1..12_000) { "Opravený text musí mať 1 až 12 000 znakov." }
        load(id).requireWholeTextEdits(ids.toSet())
        append(id, op("text", ids, trimmed)); VoiMemRuntime.emit()
    }
    /**
     * The token returned here lets applySegment detect that the selection changed since the
     * comparison was shown.
     */
    fun segment(id: String, requested: List<Long>): Map<String, Any?> = synchronized(writeLock) {
        val source = source(id)
        require(source["recording"] != true && source["busy"] != true) { "Počkaj na dokončenie nahrávky a prepisu." }
        segmentSelection(id, requested, words(source), load(id))
    }
    fun applySegment(id: String, requested: List<Long>, token: String, replacement: String) = synchronized(writeLock) {
        // The monitor is reentrant, so the nested segment and text calls reuse the lock already
        // held.
        require(segment(id, requested)["token"] == token) { "Replika sa medzičasom zmenila. Otvor porovnanie znova." }
        text(id, requested, replacement)
    }

    fun speaker(id: String, requested: List<Long>, target: Int?, newName: String?, allFromSpeaker: Int?) = synchronized(writeLock) {
        val all = words(source(id)); val projection = load(id)
        val ids = validatedEditIds(requested, all)
        projection.requireWholeTextEdits(ids.toSet())
        val currentWords = projection.project(all)
        // The null case moves only the chosen words; any other value except -1 moves every stable
        // word currently on that speaker.
        val affectedIds = when {
            allFromSpeaker == null -> ids
            allFromSpeaker == -1 -> // An unknown voice may belong to several people, so only
                    // single replies can be reassigned.
                throw IllegalArgumentException(
                    "Neznámy hlas môže patriť viacerým ľuďom. Oprav jednu repliku.")
            else -> {
                val idSet = ids.toSet()
                // Every projected word covering the selection must still belong to allFromSpeaker,
                // or the request is stale.
                require(currentWords.filter { word -> (word["sourceWordIds"] as List<*>).any { wordId ->
                    (wordId as Number).toLong() in idSet } }
                    .map { (it["speaker"] as Number).toInt() }.toSet() == setOf(allFromSpeaker)) {
                    "Priradenie hlasu sa zmenilo. Otvor opravu znova."
                }
                currentWords.filter { it["stable"] == true &&
                    (it["speaker"] as Number).toInt() == allFromSpeaker }
                    .flatMap { it["sourceWordIds"] as List<*> }
                    .map { (it as Number).toLong() }
            }
        }
        val cleanName = newName?.trim(); require(cleanName == null || cleanName.length in 1..40) { "Meno musí mať 1 až 40 znakov." }
        // Speaker ids seen in the source, named in the journal, or assigned by earlier edits.
        val used = all.map { (it["speaker"] as Number).toInt() } +
            projection.names.keys.mapNotNull { it.toIntOrNull() } + projection.speakers.values
        // Without a target, a new id is made below every used id and no higher than -2: used
        // {-1,0,1} gives -2; used {-3,0} gives -4; nothing used gives -2.
        val resolved = target ?: minOf(-2, (used.toSet().minOrNull() ?: -1) - 1)
        // A new voice needs a name; otherwise the target must be -1 or an existing id.
        require((target == null && cleanName != null) || target == -1 || (target != null && target in used.toSet())) { "Vybraný hlas sa nenašiel." }
        append(id, op("speaker", affectedIds, speaker = resolved, name = cleanName)); VoiMemRuntime.emit()
    }
    fun rename(id: String, speaker: Int, name: String) = synchronized(writeLock) {
        require(name.trim().length in 1..40 && speaker != -1) { "Zadaj meno s najviac 40 znakmi." }
        val all = words(source(id)); val projection = load(id)
        // The speaker must occur in the source words or have been assigned by an earlier speaker
        // edit.
        require(all.any { (it["speaker"] as Number).toInt() == speaker } || speaker in projection.speakers.values)
        append(id, op("name", speaker = speaker, name = name.trim())); VoiMemRuntime.emit()
    }
    /**
     * source(id) runs only to confirm the session can be read before the title is stored.
     */
    fun title(id: String, title: String) = synchronized(writeLock) { source(id); require(title.trim().length in 1..100) { "Názov musí mať 1 až 100 znakov." }
        append(id, op("title", text = title.trim())); VoiMemRuntime.emit() }
    /**
     * Only the newest edit can be undone; undo is itself appended, so the journal is never
     * shortened.
     */
    fun undo(id: String, target: String) = synchronized(writeLock) { require(load(id).lastEditId == target) {
        "Nahrávka má novšiu opravu. Najprv obnov jej zobrazenie." }
        append(id, op("undo", target = target)); VoiMemRuntime.emit() }
    /**
     * Drops the cached projection so the next load reads the journal file again.
     */
    internal fun forgetCached(id: String) { cache.remove(id) }
}
