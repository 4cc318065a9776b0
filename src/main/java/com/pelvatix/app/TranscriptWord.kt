/*
 * One transcript word with its source-window bounds, stability, render time, speaker and review
 * flags; StreamingTranscript updates the var fields in place.
 */
package com.pelvatix.app

data class TranscriptWord(
    val id: Long,
    // start and end are the bounds of the source window, not word alignment.
    val start: Double,
    val end: Double,
    val text: String,
    var stable: Boolean,
    val publishedMs: Long,
    var firstRenderedMs: Long? = null,
    var speaker: Int = -1,
    var uncertain: Boolean = true,
    var speakerChanges: Int = 0,
    var textNeedsReview: Boolean = false,
) {
    /**
     * Puts every field into a string-keyed map and adds a fixed timingKind tag, because start and
     * end are window bounds.
     */
    fun map() = mapOf(
        "id" to id, "start" to start, "end" to end, "text" to text, "stable" to stable,
        "speaker" to speaker, "uncertain" to uncertain, "publishedMs" to publishedMs,
        "firstRenderedMs" to firstRenderedMs, "speakerChanges" to speakerChanges,
        "timingKind" to "source-window-not-word-alignment",
        "textNeedsReview" to textNeedsReview,
    )
}
