/*
 * Stores, lists and applies speech-recognition results for a selected span of words. These are
 * kept as JSON files in each session's segment-comparisons folder. A selection from
 * RecordingEdits.segment carries a token. read ignores results and jobs whose token differs from
 * the current selection's, and start refuses a stale token. apply checks the result and the
 * recording's audio hash again before passing the text to RecordingEdits.applySegment.
 */
package com.pelvatix.app

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object SegmentComparisons {
  private fun folder(id: String): File {
    val session = SavedComparisons.store.session(id).canonicalFile
    return File(session, "segment-comparisons").canonicalFile.apply {
      require(parentFile == session)
    }
  }

  private fun file(id: String, run: String): File {
    require(run.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "Neplatný výsledok." }
    val folder = folder(id)
    return File(folder, "$run.json").canonicalFile.apply { require(parentFile == folder) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun readFile(file: File) =
    require(file.isFile && file.length() in 1..16L * 1024 * 1024) { "Výsledok chýba alebo je poškodený." }
      .let { jsonValue(JSONObject(file.readText())) as Map<String, Any?> }

  fun save(id: String, run: String, value: Map<String, Any>) {
    val target = file(id, run)
    check(!target.exists())
    writeComparisonFile(target, JSONObject(value).toString())
  }

  fun read(id: String, ids: List<Long>): Map<String, Any?> {
    val selection = RecordingEdits.segment(id, ids)
    val results = folder(id).listFiles().orEmpty().filter { it.extension == "json" }
      .mapNotNull { runCatching {
        readFile(it).takeIf { value ->
          value["schema"] == "voimem-segment-asr/v1" &&
            value["sessionId"] == id &&
            value["selectionToken"] == selection["token"] &&
            value["status"] == "complete"
        }
      }.getOrNull() }
      .sortedByDescending { (it["createdAtMs"] as Number).toLong() }
      .take(50)
    // Job files sit two levels above the session folder, in comparison-jobs beside the sessions
    // folder.
    val job = File(SavedComparisons.store.session(id).parentFile!!.parentFile, "comparison-jobs")
      .listFiles().orEmpty().filter { it.extension == "json" }
      .mapNotNull { runCatching { readFile(it).takeIf { value ->
        value["sessionId"] == id && (value["segment"] as? Map<*, *>)?.get("token") == selection["token"]
      } }.getOrNull() }
      .maxByOrNull { (it["createdAtMs"] as Number).toLong() }
    return mapOf("selection" to selection, "results" to results, "job" to job)
  }

  fun start(id: String, ids: List<Long>, token: String, models: List<String>): String {
    val selection = RecordingEdits.segment(id, ids)
    require(selection["token"] == token) { "Replika sa medzičasom zmenila. Otvor porovnanie znova." }
    return SavedComparisons.enqueue(id, models, selection)
  }

  fun apply(id: String, run: String): Map<String, Any?> {
    // The reservation is taken before the try, so releaseComparison runs only when
    // reserveComparison has returned.
    VoiMemRuntime.reserveComparison()
    try {
    val result = readFile(file(id, run))
    require(result["schema"] == "voimem-segment-asr/v1" &&
      result["sessionId"] == id && result["id"] == run && result["status"] == "complete") {
      "Výsledok nepatrí k tejto nahrávke."
    }
    val source = SavedComparisons.store.audio(id)
    // A new, never-set flag makes the hash cover the whole file. A mismatch with the hash stored
    // in the result means the audio changed after recognition.
    require(SavedComparisons.store.sha256(source, AtomicBoolean()) == result["sourceSha256"]) {
      "Zvuk nahrávky sa zmenil. Rozpoznaj úsek znova."
    }
    val ids = (result["wordIds"] as List<*>).map { (it as Number).toLong() }
    RecordingEdits.applySegment(id, ids, result["selectionToken"] as String, result["text"] as String)
    return RecordingEdits.read(id)
    } finally {
      VoiMemRuntime.releaseComparison()
    }
  }
}
