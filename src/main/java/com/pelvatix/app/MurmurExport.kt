/*
 * Turns a recording's word list into export lines by walking the words in order and either
 * extending the previous line or starting a new one. Each line keeps the ids of all its words.
 * Speaker labels come from the "names" map keyed by speaker number, falling back to default labels
 * translated through MurmurI18n.text.
 */
package com.pelvatix.app

import kotlin.math.max
import kotlin.math.min

fun recordingLines(data: Map<String, Any?>): List<ExportLine> {
    val names = data["names"] as? Map<String, Any> ?: emptyMap()
    val result = mutableListOf<ExportLine>()
    @Suppress("UNCHECKED_CAST")
    (data["words"] as? List<Map<String, Any>>).orEmpty().forEach { word ->
        val speaker = (word["speaker"] as? Number)?.toInt() ?: -1
        // A word missing a numeric start, end or id throws here and stops the whole export.
        val start = (word["start"] as Number).toDouble()
        val end = (word["end"] as Number).toDouble()
        val text = word["text"].toString()
        // When sourceWordIds is absent, the word contributes only its own id.
        @Suppress("UNCHECKED_CAST")
        val ids = (word["sourceWordIds"] as? List<Number>)?.map { it.toLong() }
            ?: listOf((word["id"] as Number).toLong())
        // Default labels count from one: speaker 0 gets the label with 1.
        val speakerName = names[speaker.toString()]?.toString()
            ?: MurmurI18n.text(if (speaker == -1) "Neznámy hlas" else "Hlas ${speaker + 1}")
        // Consecutive words of the same speaker close in time are merged into one line
        val last = result.lastOrNull()
        // For example, a word starting at 12.5 joins a line ending at 10.6 (12.5 <= 12.6) but not
        // one ending at 10.4; edited words and changes in stability always start a new line.
        val canExtend = last != null && last.speaker == speaker &&
            start <= last.end + 2.0 && last.wordCount < 42 && !last.edited &&
            word["textEdited"] != true && last.stable == (word["stable"] == true)
        if (canExtend) {
            result[result.lastIndex] = last.copy(
                start = min(start, last.start),
                end = max(end, last.end),
                text = joinWords(listOf(last.text, text)),
                ids = last.ids + ids,
                wordCount = last.wordCount + 1
            )
        } else {
            result += ExportLine(start, end, speaker, speakerName, text, ids, stable = word["stable"] == true, edited = word["textEdited"] == true)
        }
    }
    return result
}
