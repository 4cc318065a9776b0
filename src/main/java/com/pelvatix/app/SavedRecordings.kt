/*
 * Reads and writes the on-disk store of finished recordings. Session folders sit under
 * m0-sessions, each holding report.json and a comparisons folder, and job files sit under
 * comparison-jobs. list and detail use jsonValue and metadata to turn report JSON into plain maps,
 * adding audio info and edits from RecordingAudio and RecordingEdits. Session ids and run names
 * are resolved through SavedSessionPaths, which validates them. Every JSON read here goes through
 * read, which caps files at 16 MiB, and every write goes through writeComparisonFile.
 */
package com.pelvatix.app

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.Normalizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recursively converts org.json values into Kotlin maps and lists and turns JSONObject.NULL into
 * null; strings, numbers and other values pass through unchanged.
 */
fun jsonValue(value: Any?): Any? = when (value) {
  null, JSONObject.NULL -> null
  is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.get(it)) }
  is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
  else -> value
}


class SavedRecordings(private val files: File) {
  private val sessions = File(files, "m0-sessions")
  private val paths = SavedSessionPaths(sessions)
  private val jobs = File(files, "comparison-jobs")

  fun list(query: String = ""): List<Map<String, Any?>> {
    // Both the query and the indexed text go through normalizedForSearch, so matching ignores case
    // and diacritics; a blank query keeps every readable session.
    val search = query.trim().normalizedForSearch()
    return sessions.listFiles().orEmpty()
      .filter(File::isDirectory)
      .mapNotNull { folder ->
        // Unreadable sessions and sessions not matching the search are skipped.
        runCatching {
          val report = read(File(paths.session(folder.name), "report.json"))
          var metadata: Map<String, Any?>? = metadata(folder, report)
          if (search.isNotEmpty()) {
            // Search runs over the words after projection through RecordingEdits.load, not over
            // report.json's raw word list.
            val words = (jsonValue(report.getJSONArray("words")) as List<*>)
              .map { it as Map<String, Any?> }
            val projection = RecordingEdits.load(folder.name)
            val indexableText = listOf(
              metadata?.get("title") ?: "Nová nahrávka",
              metadata?.get("namedSpeakers").toString(),
              joinWords(projection.project(words).map { it["text"].toString() }),
            ).joinToString(" ")
            if (!indexableText.normalizedForSearch().contains(search)) {
              metadata = null
            }
          }
          metadata
        }.getOrNull()
      }
      .sortedByDescending { it["createdAtMs"] as Long }
  }

  private fun metadata(folder: File, report: JSONObject): Map<String, Any?> {
    // A missing audio source only clears hasAudio, and a failed edits load becomes an editsWarning
    // entry. A failure in RecordingAudio.info propagates to the caller.
    val audio = runCatching { RecordingAudio.source(folder.name) }.getOrNull()
    val audioInfo = RecordingAudio.info(folder.name)
    val edits = runCatching {
      RecordingEdits.metadata(folder.name)
    }.getOrElse { mapOf("editsWarning" to "Súbor opráv sa nepodarilo načítať.") }
    val existingNames = (jsonValue(report.optJSONObject("names")) as? Map<*, *>)
      ?.entries
      ?.associate { it.key.toString() to it.value.toString() }
      .orEmpty()
    val overridingNames = (edits["namedSpeakers"] as? Map<*, *>)
      ?.entries
      ?.associate { it.key.toString() to it.value.toString() }
      .orEmpty()
    // For the same speaker key, a name from edits replaces the one stored in the report.
    val names = existingNames + overridingNames
    // Later maps in the sum override earlier keys: edits, then audioInfo, then the merged names
    // replace values from the report-based map.
    return mapOf(
      "id" to folder.name,
      "sessionId" to folder.name,
      "createdAtMs" to report.optLong("createdAtMs", (audioInfo["audioCreatedAtMs"] as Number).toLong()),
      "seconds" to report.optDouble("seconds", 0.0),
      "inputMode" to report.optString("inputMode"),
      "modelName" to report.optString("asrModelName").ifBlank { null },
      "detectedSpeakers" to report.optJSONArray("speakerIntervals")?.let { intervals ->
        (0 until intervals.length()).map {
          // Intervals without a speaker count as -1, and distinct keeps first-seen order, e.g.
          // speakers 2, 0, 2 give [2, 0].
          intervals.getJSONObject(it).optInt("speaker", -1)
        }.distinct()
      },
      "hasAudio" to (audio?.isFile == true && audio.length() > 44),
      "words" to report.optJSONArray("words")?.length(),
    ) + edits + audioInfo + mapOf("namedSpeakers" to names)
  }

  fun session(id: String): File =
    paths.session(id).also {
      check(File(it, "report.json").isFile) { "Ukončená nahrávka sa nenašla." }
    }

  /**
   * NFD splits letters from their combining marks, which the regex then removes; e.g. "Čaj"
   * becomes "caj".
   */
  private fun String.normalizedForSearch(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
      .replace("\\p{M}".toRegex(), "")
      .lowercase()

  private fun resultFiles(id: String): List<File> =
    File(session(id), "comparisons").listFiles().orEmpty().filter { result ->
      result.isFile && result.name.endsWith(".json") && result.length() in 1..(16 * 1024 * 1024)
    }

  fun detail(id: String): Map<String, Any?> {
    val folder = session(id)
    val report = read(File(folder, "report.json"))
    val results = resultFiles(id)
      .mapNotNull { result ->
        runCatching {
          // Only complete results are listed, and their text is removed; text(id, run) returns it
          // on request. Files that fail to read or are not complete are skipped.
          jsonValue(read(result).also {
            if (it.getString("status") != "complete") error("Check failed.")
            it.remove("text")
          }) as Map<*, *>
        }.getOrNull()
      }
      .sortedByDescending { (it["createdAtMs"] as Number).toLong() }
    // Picks the newest whole-recording job for this session. Segment-scope jobs are excluded, and
    // a job without createdAtMs counts as 0.
    val job = jobs.listFiles().orEmpty()
      .filter { it.name.endsWith(".json") }
      .mapNotNull {
        runCatching { read(it) }.getOrNull()
      }
      .filter { it.optString("sessionId") == id }
      .filterNot { it.optString("scope") == "segment" }
      .maxByOrNull { it.optLong("createdAtMs") }
    return mapOf(
      "recording" to metadata(folder, report),
      "results" to results,
      "lastJob" to jsonValue(job),
    )
  }

  fun text(id: String, run: String): String {
    if (run == "original") {
      val words = read(File(session(id), "report.json")).getJSONArray("words")
      return joinWords((0 until words.length()).map { words.getJSONObject(it).getString("text") })
    }
    val result = read(paths.result(id, run))
    if (result.getString("sessionId") != id || result.getString("status") != "complete") {
      error("Check failed.")
    }
    return result.getString("text")
  }

  fun audio(id: String): File {
    session(id)
    return RecordingAudio.pcm(id)
  }

  @Throws(IOException::class)
  fun saveResult(id: String, run: String, value: Map<String, Any?>) {
    val file = paths.result(id, run)
    // Results are write-once: if a file already exists for this run, check throws.
    check(!file.exists()) { "Výsledok už existuje." }
    writeComparisonFile(file, JSONObject(value).toString())
  }

  fun job(value: Map<String, Any?>) {
    val id = value["id"] as String
    require(id.matches("[a-zA-Z0-9-]{1,80}".toRegex()))
    writeComparisonFile(File(jobs, "$id.json"), JSONObject(value).toString())
  }

  fun recoverInterruptedJobs() {
    jobs.listFiles().orEmpty()
      .filter { it.name.endsWith(".json") }
      .forEach { file ->
        runCatching {
          val value = read(file)
          // Only unfinished states are rewritten. A file that fails to read or write is skipped,
          // and the remaining files are still processed.
          if (value.optString("status") in setOf("queued", "running", "cancelling")) {
            value.put("status", "interrupted")
              .put("message", "Predchádzajúci prepis bol prerušený. Dokončené výsledky zostali uložené.")
            writeComparisonFile(file, value.toString())
          }
        }
      }
  }

  fun sha256(file: File, cancelled: AtomicBoolean): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(256 * 1024)
    file.inputStream().use { input ->
      while (!cancelled.get()) {
        val count = input.read(buffer)
        if (count < 0) return@use
        digest.update(buffer, 0, count)
      }
      throw CancellationException()
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun read(file: File): JSONObject {
    check(file.isFile && file.length() in 1..(16 * 1024 * 1024)) {
      "Uložený výsledok chýba alebo je poškodený."
    }
    return JSONObject(file.readText())
  }
}
