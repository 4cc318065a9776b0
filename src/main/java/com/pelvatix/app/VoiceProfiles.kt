/*
 * Keeps a JSON-backed registry of voice profiles. Each profile holds speaker embedding samples,
 * index-aligned print records (hash, confirmation, channel, origin) and references that tie it to
 * a speaker number in a session. initialize must run first, because it sets the backing file and
 * loads the data. Every public method is synchronized on the object and works on the shared
 * in-memory JSON. Most mutating methods end with persist. attach stores a session's per-speaker
 * embeddings and matches or creates profiles; assign, clearSelection, bind, merge and rename
 * confirm, move or drop references and samples; candidates and recordingInfo return scores as
 * plain maps.
 */
package com.pelvatix.app

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invariant kept by every writer: a profile's "samples" and "prints" arrays have equal length, and
 * index i of one describes index i of the other, so they are always filtered or trimmed together.
 */
object VoiceProfiles {
    /**
     * Model tag written on profiles and session banks; score returns -1 and bank returns an empty
     * map for any other tag, so embeddings from different models are never compared.
     */
    private const val MODEL = "titanet-small-onnx-v1"
    private lateinit var file: File
    /**
     * Valid empty structure so the object is usable before initialize replaces it with the loaded
     * file content.
     */
    private var data = JSONObject().put("profiles", JSONArray())

    @Synchronized
    fun initialize(context: Context) {
        file = File(context.filesDir, "voice-profiles-v1.json")
        data = MurmurLibrary.readJson(file)
        // A file without "profiles" still gets an empty array, so items() cannot fail on
        // getJSONArray.
        if (!data.has("profiles")) data.put("profiles", JSONArray())
        // Profiles lacking prints get one unconfirmed "legacy" print per stored sample, restoring
        // the samples/prints alignment; this migration is kept in memory only until the next
        // persist.
        items().forEach { profile ->
            if (!profile.has("prints")) profile.put("prints", JSONArray(vectors(profile).map {
                JSONObject()
                    .put("hash", voicePrintHash(it))
                    .put("confirmed", false)
                    .put("channel", "legacy")
            }))
        }
    }

    /**
     * Returns a fresh list of the live JSONObjects: editing an element changes data, but adding or
     * removing profiles needs a new array put back into data.
     */
    private fun items() = rows(data.getJSONArray("profiles"))

    private fun rows(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun vector(array: JSONArray) = FloatArray(array.length()) { array.getDouble(it).toFloat() }

    private fun vectors(profile: JSONObject): List<FloatArray> {
        val array = profile.getJSONArray("samples")
        return (0 until array.length()).map { vector(array.getJSONArray(it)) }
    }

    private fun JSONObject.refs() = rows(getJSONArray("references"))

    /**
     * Throws IllegalStateException through error when no profile has the id, so callers that only
     * validate (remove) rely on this.
     */
    private fun get(id: String) = items().firstOrNull { it.getString("id") == id } ?: error("Hlas sa nenašiel.")

    private fun persist() {
        // The schema tag is written again on every save.
        data.put("schema", "murmur2-identities/v2")
        MurmurLibrary.writeJson(file, data)
    }

    /**
     * The new profile is appended to data at creation, so it exists in memory even if the caller
     * fails later; color cycles 0–3 by current count, e.g. 5 existing profiles give color 1.
     */
    private fun newProfile(name: String) = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("name", name)
        .put("model", MODEL)
        .put("color", items().size % 4)
        .put("samples", JSONArray())
        .put("prints", JSONArray())
        .put("references", JSONArray())
        .also { data.getJSONArray("profiles").put(it) }

    /**
     * Best similarity between the embedding and the profile's samples; with confirmedOnly, a
     * sample counts only if the print at the same index is confirmed. No eligible sample, or
     * another model, yields -1.
     */
    private fun score(profile: JSONObject, embedding: FloatArray, confirmedOnly: Boolean): Double {
        if (profile.optString("model") != MODEL) return -1.0
        val prints = rows(profile.getJSONArray("prints"))
        return vectors(profile).mapIndexedNotNull { index, sample ->
            if (!confirmedOnly || prints[index].optBoolean("confirmed")) {
                voiceSimilarity(sample, embedding)
            } else null
        }.maxOrNull() ?: -1.0
    }

    /**
     * Automatic matching sees only confirmed samples, so unconfirmed guesses cannot attract
     * further matches.
     */
    private fun scores(embedding: FloatArray) = items().map {
        VoiceIdentityScore(it.getString("id"), score(it, embedding, true))
    }

    @Synchronized
    fun match(embedding: FloatArray, preferred: Set<String> = emptySet()): JSONObject? {
        // automaticVoiceIdentity picks the profile id from the scores or returns null; the
        // preferred parameter is not read here.
        val id = automaticVoiceIdentity(scores(embedding)) ?: return null
        return get(id)
    }

    @Synchronized
    fun liveNames(gallery: List<FloatArray>) = gallery.mapIndexedNotNull { index, embedding ->
        match(embedding)?.let { index to it.getString("name").take(40) }
    }.toMap()

    /**
     * Reads the per-session bank written by attach, keyed by speaker index; a missing array or a
     * different model yields an empty map.
     */
    private fun bank(id: String): Map<Int, FloatArray> {
        val value = MurmurLibrary.readJson(File(MurmurLibrary.folder(id), "voice-bank-v1.json"))
        if (value.optString("model") != MODEL) return emptyMap()
        val array = value.optJSONArray("voices") ?: return emptyMap()
        return rows(array).associate { it.getInt("speaker") to vector(it.getJSONArray("vector")) }
    }

    private fun sample(
        profile: JSONObject,
        embedding: FloatArray,
        session: String,
        speaker: Int,
        confirmed: Boolean
    ) {
        // Prints are deduplicated by the embedding's hash: a repeat only upgrades confirmed to
        // true, never back to false, and adds no sample.
        val hash = voicePrintHash(embedding)
        val prints = rows(profile.getJSONArray("prints")).toMutableList()
        val samples = vectors(profile).toMutableList()
        val existing = prints.indexOfFirst { it.getString("hash") == hash }
        if (existing >= 0) {
            if (confirmed) prints[existing].put("confirmed", true)
        } else {
            // At the 50-print cap, the first unconfirmed print is evicted, or index 0 if all are
            // confirmed; the same index is removed from samples to keep alignment.
            if (prints.size >= 50) {
                val automatic = prints.indexOfFirst { !it.optBoolean("confirmed") }
                val replacement = automatic.takeIf { it >= 0 } ?: 0
                prints.removeAt(replacement)
                samples.removeAt(replacement)
            }
            // Channel is "phone" when the session metadata lists any phone number, otherwise the
            // report's inputMode, defaulting to "microphone".
            val calls = MurmurLibrary.metadata(session).optJSONArray("phoneNumbers")?.length() ?: 0
            val channel = if (calls > 0) "phone" else MurmurLibrary.readJson(
                File(MurmurLibrary.folder(session), "report.json")
            ).optString("inputMode", "microphone")
            prints.add(
                JSONObject()
                    .put("hash", hash)
                    .put("confirmed", confirmed)
                    .put("sessionId", session)
                    .put("speaker", speaker)
                    .put("channel", channel)
                    .put("createdAtMs", System.currentTimeMillis())
            )
            // Stores a copy, so later writes to the caller's array do not change the profile.
            samples.add(embedding.copyOf())
        }
        // Both arrays are rewritten wholesale from the edited lists, which keeps them the same
        // length.
        profile.put("samples", JSONArray(samples.map { sample ->
            JSONArray(sample.map { it.toDouble() })
        })).put("prints", JSONArray(prints))
    }

    @Synchronized
    fun list() = items().map { profile ->
        val prints = rows(profile.getJSONArray("prints"))
        mapOf(
            "id" to profile.getString("id"),
            "name" to profile.getString("name"),
            "isSelf" to profile.optBoolean("isSelf"),
            "contactKey" to profile.optString("contactKey").takeIf { it.isNotBlank() },
            "phones" to jsonValue(profile.optJSONArray("phones")),
            "recordings" to profile.refs().map { it.getString("sessionId") }.distinct(),
            "references" to jsonValue(profile.getJSONArray("references")),
            "samples" to prints.size,
            "confirmedSamples" to prints.count { it.optBoolean("confirmed") },
            "prints" to prints.map { print -> jsonValue(print) },
            "color" to profile.optInt("color")
        )
    }

    @Synchronized
    fun personKey(session: String, speaker: Int) = items().firstOrNull { profile ->
        profile.refs().any { it.getString("sessionId") == session &&
            it.getInt("speaker") == speaker }
    }?.getString("id") ?: "speaker:$speaker"

    @Synchronized
    fun attach(session: String, gallery: List<FloatArray>, names: Map<Int, String>) {
        // The bank is written before the loop so assign and candidates can later fetch a speaker's
        // embedding by its original index.
        val bankFile = File(MurmurLibrary.folder(session), "voice-bank-v1.json")
        MurmurLibrary.writeJson(bankFile, JSONObject().put("model", MODEL).put("voices", JSONArray(
            gallery.mapIndexed { index, embedding ->
                JSONObject().put("speaker", index)
                    .put("vector", JSONArray(embedding.map { it.toDouble() }))
            }
        )))
        // If the user already confirmed this source speaker, their choice wins: only confirmed
        // whole-voice references receive the embedding as a confirmed sample, under their own
        // speaker number, and auto-matching is skipped.
        gallery.forEachIndexed { speaker, embedding ->
            val confirmed = items().flatMap { profile -> profile.refs().map { profile to it } }
                .any { (_, reference) ->
                    reference.getString("sessionId") == session &&
                        reference.optInt("sourceSpeaker", reference.getInt("speaker")) == speaker &&
                        reference.optBoolean("confirmed")
                }
            if (confirmed) {
                items().flatMap { profile -> profile.refs().map { profile to it } }
                    .filter { (_, reference) ->
                        reference.getString("sessionId") == session &&
                            reference.optInt("sourceSpeaker", reference.getInt("speaker")) == speaker &&
                            reference.optBoolean("confirmed") &&
                            reference.optBoolean("wholeVoice")
                    }.forEach { (profile, reference) ->
                        sample(profile, embedding, session, reference.getInt("speaker"), true)
                    }
                return@forEachIndexed
            }
            // Profile already linked to this session speaker, e.g. when the session is analysed
            // again.
            val existing = items().firstOrNull { profile ->
                profile.refs().any { it.getString("sessionId") == session && it.getInt("speaker") == speaker }
            }
            val automatic = match(embedding)
            // Priority is automatic match, then existing link, then a new profile named from names
            // or numbered by count, e.g. 3 profiles give the default name with 4.
            val profile = automatic ?: existing ?: newProfile(names[speaker] ?: "Hlas ${items().size + 1}")
            // When the match moved the speaker to another profile, the old link is dropped so each
            // session speaker has one owner here.
            if (existing != null && existing !== profile) {
                existing.put("references", JSONArray(
                    existing.refs().filterNot { it.getString("sessionId") == session && it.getInt("speaker") == speaker }
                ))
            }
            val references = profile.refs()
                .filterNot { it.getString("sessionId") == session && it.getInt("speaker") == speaker }
                .toMutableList()
            references += JSONObject().put("sessionId", session).put("speaker", speaker)
                .put("confirmed", false).put("method", if (automatic != null) "voice" else "unknown")
                .put("score", score(profile, embedding, true))
            profile.put("references", JSONArray(references))
            // Only unmatched speakers add an unconfirmed sample; matched ones add none, so
            // automatic matches do not reinforce themselves.
            if (automatic == null) sample(profile, embedding, session, speaker, false)
            if (automatic != null) {
                // Renaming in recording edits may fail; the failure is ignored so the rest of the
                // gallery is still processed.
                runCatching { RecordingEdits.rename(session, speaker, profile.getString("name").take(40)) }
            }
        }
        // One save after all speakers are handled.
        persist()
    }

    /**
     * Resolves a selection into a profile: "self" reuses or creates the self profile, "contact"
     * reuses or creates by contactKey and refreshes name and phones, "name" always creates a new
     * profile; other kinds throw.
     */
    private fun identity(selection: Map<String, Any?>) = when (selection["kind"]) {
        "self" -> items().firstOrNull { it.optBoolean("isSelf") }
            ?: newProfile("Ja").put("isSelf", true)
        "profile" -> get(selection["profileId"] as String)
        "contact" -> {
            val contact = ContactDirectory.get(selection["contactKey"] as String)
            (items().firstOrNull { it.optString("contactKey") == contact["contactKey"] }
                ?: newProfile(contact["name"] as String))
                .put("name", contact["name"])
                .put("contactKey", contact["contactKey"])
                .put("phones", JSONArray(contact["phones"] as List<*>))
        }
        "name" -> {
            val name = (selection["name"] as String).trim()
            // Trimmed name must have 1 to 40 characters, otherwise IllegalArgumentException.
            require(name.isNotEmpty() && name.length <= 40)
            newProfile(name)
        }
        else -> error("Vyber osobu alebo zadaj meno.")
    }

    @Synchronized
    fun assign(
        session: String,
        ids: List<Long>,
        selection: Map<String, Any?>,
        allFrom: Int?
    ): Map<String, Any?> {
        val edits = RecordingEdits.read(session)
        // Ids are checked against the source words and must cover whole text edits before anything
        // changes.
        validatedEditIds(ids, RecordingEdits.source(session)["words"] as List<Map<String, Any?>>)
        RecordingEdits.load(session).requireWholeTextEdits(ids.toSet())
        // The first edited word containing any selected id decides the speaker being reassigned.
        val selected = (edits["words"] as List<Map<String, Any?>>)
            .first { word -> (word["sourceWordIds"] as List<*>).any { (it as Number).toLong() in ids } }
        val oldSpeaker = (selected["speaker"] as Number).toInt()
        // Recovers the original gallery index through an existing reference's sourceSpeaker,
        // falling back to the current number, so bank lookups stay correct after renumbering.
        val sourceSpeaker = items().flatMap { profile ->
            profile.refs().map { profile to it }
        }.firstOrNull { (_, reference) ->
            reference.getString("sessionId") == session && reference.getInt("speaker") == oldSpeaker
        }?.second?.optInt("sourceSpeaker", oldSpeaker) ?: oldSpeaker
        val profile = identity(selection)
        // If the profile is already confirmed in this session, its speaker number is reused so
        // both selections merge; null leaves numbering to RecordingEdits.speaker.
        val confirmedNumber = profile.refs()
            .firstOrNull { it.getString("sessionId") == session && it.optBoolean("confirmed") }
            ?.getInt("speaker")
        RecordingEdits.speaker(
            session, ids, confirmedNumber, profile.getString("name").take(40), allFrom
        )
        // Edits are read again to learn the number the selection actually received.
        val updated = RecordingEdits.read(session)
        val chosen = updated["words"] as List<Map<String, Any?>>
        val newNumber = chosen.first { word ->
            (word["sourceWordIds"] as List<*>).any { (it as Number).toLong() in ids }
        }["speaker"] as Number
        // References to the old speaker are dropped when the whole voice moves (allFrom set),
        // otherwise only marked partial; other profiles also lose samples from that session
        // speaker.
        items().forEach { item ->
            val existing = item.refs().filter {
                it.getString("sessionId") == session && it.getInt("speaker") == oldSpeaker
            }
            existing.forEach { reference ->
                if (allFrom != null) {
                    // Identity comparison removes exactly this reference object, not equal-looking
                    // ones.
                    item.put("references", JSONArray(item.refs().filterNot { it === reference }))
                } else {
                    reference.put("wholeVoice", false)
                }
                if (item !== profile) item.removeSessionSamples(session, oldSpeaker)
            }
        }
        val references = profile.refs()
            .filterNot { it.getString("sessionId") == session && it.getInt("speaker") == newNumber.toInt() }
            .toMutableList()
        references += JSONObject()
            .put("sessionId", session)
            .put("speaker", newNumber.toInt())
            .put("sourceSpeaker", sourceSpeaker)
            .put("wholeVoice", allFrom != null)
            .put("confirmed", true)
            .put("method", "manual")
        profile.put("references", JSONArray(references))
        // Only whole-voice assignments add the bank embedding, as a confirmed sample tagged with
        // the new number.
        if (allFrom != null) {
            bank(session)[sourceSpeaker]?.let {
                sample(profile, it, session, newNumber.toInt(), true)
            }
        }
        persist()
        MurmurJobs.libraryChanged()
        // Learning is queued after the save, so the job sees the confirmed reference that
        // learnSamples checks.
        MurmurJobs.enqueueLearning(profile.getString("id"), session)
        return updated
    }

    /**
     * Filters by index so prints and samples stay aligned; prints without a speaker read
     * Int.MIN_VALUE and are never removed.
     */
    private fun JSONObject.removeSessionSamples(session: String, speaker: Int) {
        val prints = rows(getJSONArray("prints"))
        val samples = vectors(this)
        val keep = prints.indices.filterNot {
            prints[it].optString("sessionId") == session &&
                prints[it].optInt("speaker", Int.MIN_VALUE) == speaker
        }
        put("prints", JSONArray(keep.map { prints[it] }))
        put("samples", JSONArray(keep.map { index ->
            JSONArray(samples[index].map { it.toDouble() })
        }))
    }

    @Synchronized
    fun clearSelection(session: String, ids: List<Long>, allFrom: Int?) {
        val selected = (RecordingEdits.read(session)["words"] as List<Map<String, Any?>>)
            .first { word -> (word["sourceWordIds"] as List<*>).any { (it as Number).toLong() in ids } }
        val speaker = (selected["speaker"] as Number).toInt()
        // Speaker -1 with a null name clears the selection in the recording edits.
        RecordingEdits.speaker(session, ids, -1, null, allFrom)
        items().forEach { profile ->
            val matches = profile.refs().filter {
                it.getString("sessionId") == session && it.getInt("speaker") == speaker
            }
            // Matching profiles lose that session speaker's samples; the reference is removed for
            // whole-voice clears, otherwise marked partial.
            matches.forEach { reference ->
                profile.removeSessionSamples(session, speaker)
                if (allFrom != null) {
                    profile.put("references", JSONArray(profile.refs().filterNot { it === reference }))
                } else {
                    reference.put("wholeVoice", false)
                }
            }
        }
        persist()
        MurmurJobs.libraryChanged()
    }

    @Synchronized
    fun candidates(session: String, speaker: Int): List<Map<String, Any?>> {
        val reference = items().flatMap { profile -> profile.refs().map { profile to it } }
            .firstOrNull { (_, value) ->
                value.getString("sessionId") == session && value.getInt("speaker") == speaker
            }
        val gallery = bank(session)
        val sourceSpeaker = reference?.second?.optInt("sourceSpeaker", speaker) ?: speaker
        val embedding = gallery[sourceSpeaker]
        val contacts = RecordingContext.phoneContacts(session)
        val profiles = items().map { profile ->
            val voiceScore = embedding?.let { maxOf(score(profile, it, false), 0.0) } ?: 0.0
            val phoneMatch = contacts.any { it["contactKey"] == profile.optString("contactKey") }
            val confirmed = rows(profile.getJSONArray("prints")).count { it.optBoolean("confirmed") }
            mapOf(
                "kind" to "profile",
                "profileId" to profile.getString("id"),
                "name" to profile.getString("name"),
                "isSelf" to profile.optBoolean("isSelf"),
                "score" to voiceScore,
                "phoneHint" to phoneMatch,
                "confirmedSamples" to confirmed,
                "rank" to voiceScore + if (phoneMatch) 0.15 else 0.0
            )
        }.filter {
            (it["score"] as Double) >= 0.45 || it["phoneHint"] == true || it["isSelf"] == true
        }
        // Call contacts not linked to a listed profile get a fixed rank of 0.8 and score 0.0.
        val unassigned = contacts.filter { contact ->
            profiles.none { profile ->
                items().first { it.getString("id") == profile["profileId"] }
                    .optString("contactKey") == contact["contactKey"]
            }
        }.map { it + mapOf("rank" to 0.8, "score" to 0.0) }
        // Rank only orders the list and is stripped before returning.
        return (profiles + unassigned).sortedByDescending { it["rank"] as Double }.take(6)
            .map { it - "rank" }
    }

    @Synchronized
    fun recordingInfo(session: String): Map<String, Any?> {
        val gallery = bank(session)
        // A called profile is looked up only when the session has exactly one phone contact.
        val contact = RecordingContext.phoneContacts(session).singleOrNull()
        val calledProfile = contact?.let { contactValue ->
            items().firstOrNull { it.optString("contactKey") == contactValue["contactKey"] }
        }
        // Keyed by speaker number as a string; if two references share a number, associate keeps
        // the later one.
        return items().flatMap { profile -> profile.refs().filter {
            it.getString("sessionId") == session
        }.map { profile to it } }
            .associate { (profile, reference) ->
                val speaker = reference.getInt("speaker")
                val embedding = gallery[reference.optInt("sourceSpeaker", speaker)]
                // Flags a non-self speaker whose embedding scores below 0.6 against the called
                // profile's confirmed samples, e.g. 0.5 is flagged; needs at least one confirmed
                // print there.
                val phoneMismatch = !profile.optBoolean("isSelf") &&
                    calledProfile != null &&
                    embedding != null &&
                    rows(calledProfile.getJSONArray("prints")).any { it.optBoolean("confirmed") } &&
                    score(calledProfile, embedding, true) < 0.6
                speaker.toString() to mapOf(
                    "profileId" to profile.getString("id"),
                    "name" to profile.getString("name"),
                    "confirmed" to reference.optBoolean("confirmed"),
                    "method" to reference.optString("method", "legacy"),
                    "score" to reference.optDouble("score", 0.0),
                    "isSelf" to profile.optBoolean("isSelf"),
                    "phoneMismatch" to phoneMismatch,
                    "phoneName" to contact?.get("name")
                )
            }
    }

    @Synchronized
    fun bind(id: String, selection: Map<String, Any?>): Map<String, Any?> {
        val profile = get(id)
        when (selection["kind"]) {
            "self" -> {
                // Other self profiles are merged into this one first, then isSelf is set on this
                // profile alone.
                items().filter { it !== profile && it.optBoolean("isSelf") }.forEach { merge(it.getString("id"), id) }
                items().forEach { it.put("isSelf", it === profile) }
                profile.put("name", "Ja")
            }
            "contact" -> {
                val contact = ContactDirectory.get(selection["contactKey"] as String)
                profile.put("contactKey", contact["contactKey"])
                    .put("phones", JSONArray(contact["phones"] as List<*>))
                    .put("name", contact["name"])
                // Other profiles with the same contactKey are merged into this one.
                items().filter { it !== profile && it.optString("contactKey") == contact["contactKey"] }
                    .forEach { merge(it.getString("id"), id) }
            }
            else -> error("Vyber vlastný hlas alebo kontakt.")
        }
        // Binding confirms every print and reference the profile now has, including merged ones.
        rows(profile.getJSONArray("prints"))
            .forEach { it.put("confirmed", true) }
        profile.refs().forEach { it.put("confirmed", true) }
        // rename pushes the name to each referenced recording and saves.
        rename(id, profile.getString("name"))
        return list().first { it["id"] == id }
    }

    @Synchronized
    fun syncNames(session: String) {
        // Returns when edits carry no names map; keys that are not integers are skipped.
        val names = RecordingEdits.read(session)["names"] as? Map<*, *> ?: return
        names.forEach { (speaker, label) ->
            val number = speaker.toString().toIntOrNull() ?: return@forEach
            val profile = items().firstOrNull { item ->
                item.refs().any { it.getString("sessionId") == session && it.getInt("speaker") == number }
            }
            if (profile != null && profile.getString("name") != label.toString()) {
                rename(profile.getString("id"), label.toString())
            }
        }
        // Saves even if nothing was renamed.
        persist()
    }

    @Synchronized
    fun rename(id: String, name: String) {
        val trimmed = name.trim()
        // Profile names may hold up to 200 characters; recording labels get the first 40.
        require(trimmed.isNotEmpty() && trimmed.length <= 200)
        val profile = get(id)
        profile.put("name", trimmed)
        profile.refs().forEach { reference ->
            runCatching {
                RecordingEdits.rename(
                    reference.getString("sessionId"),
                    reference.getInt("speaker"),
                    trimmed.take(40)
                )
            }
        }
        persist()
    }

    @Synchronized
    fun remove(id: String) {
        get(id)
        data.put("profiles", JSONArray(items().filterNot { it.getString("id") == id }))
        persist()
    }

    @Synchronized
    fun merge(from: String, into: String) {
        require(from != into)
        val source = get(from)
        val target = get(into)
        val fromRefs = source.refs()
        // References are simply concatenated; duplicates for the same session speaker are not
        // collapsed.
        target.put("references", JSONArray(target.refs() + fromRefs))
        val prints = rows(target.getJSONArray("prints")) + rows(source.getJSONArray("prints"))
        val samples = vectors(target) + vectors(source)
        // Target entries come first, so the first copy of each hash wins; takeLast(50) then drops
        // the oldest, e.g. 30 + 30 unique prints keep indices 10..59.
        val keep = prints.indices.filter { index ->
            index == prints.indexOfFirst { it.getString("hash") == prints[index].getString("hash") }
        }.takeLast(50)
        target.put("prints", JSONArray(keep.map { prints[it] }))
            .put("samples", JSONArray(keep.map { index -> JSONArray(samples[index].map { it.toDouble() }) }))
        if (source.optBoolean("isSelf")) target.put("isSelf", true)
        // Contact data moves only when the target has none.
        if (!target.has("contactKey") && source.has("contactKey")) {
            target.put("contactKey", source.getString("contactKey"))
                .put("phones", source.optJSONArray("phones"))
        }
        // Removal and rename each save, so the merge is written in two steps.
        remove(from)
        rename(into, target.getString("name"))
    }

    @Synchronized
    fun replaceSamples(id: String, embeddings: List<FloatArray>) {
        require(embeddings.isNotEmpty()) {
            "Hlas nemá dostatočne dlhú čistú vzorku. Oprav priradenia a skús znova."
        }
        val profile = get(id)
        // Needs a confirmed reference, whose session and speaker tag the new prints; otherwise
        // throws.
        val reference = profile.refs().firstOrNull { it.optBoolean("confirmed") }
            ?: error("Najprv potvrď, komu patrí tento hlas.")
        embeddings.take(20).forEach {
            sample(
                profile, it, reference.getString("sessionId"), reference.getInt("speaker"), true
            )
        }
        persist()
    }

    @Synchronized
    fun learnSamples(
        id: String,
        session: String,
        speaker: Int,
        embeddings: List<FloatArray>
    ) {
        val profile = get(id)
        // Embeddings are ignored unless this session speaker is confirmed for the profile, so
        // learning jobs for reassigned speakers change nothing.
        val confirmed = profile.refs().any { it.getString("sessionId") == session &&
            it.getInt("speaker") == speaker && it.optBoolean("confirmed") }
        if (!confirmed) return
        embeddings.forEach { sample(profile, it, session, speaker, true) }
        persist()
    }
}
