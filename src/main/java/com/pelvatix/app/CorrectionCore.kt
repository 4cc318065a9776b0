/*
 * Checks that a correction journal belongs to the open recording, and validates the word ids
 * chosen for an edit against the current transcript.
 */
package com.pelvatix.app

const val CORRECTION_JOURNAL_SCHEMA = "voimem-corrections/v1"

fun requireCorrectionJournalIdentity(
    schema: String, ownerId: String, sessionId: String
) {
    // Either schema name is accepted, and ownerId must equal sessionId exactly.
    check(schema in setOf(CORRECTION_JOURNAL_SCHEMA, "texora-corrections/v1") &&
            ownerId == sessionId) {
        "Opravy nepatria k tejto nahrávke."
    }
}

// Joins words with spaces and removes the spaces before punctuation.
fun joinWords(words: List<String>): String =
    words.joinToString(" ").replace(Regex("""\s+([,.!?;:])"""), "$1")

fun validatedEditIds(
    requested: List<Long>, words: List<Map<String, Any?>>
): List<Long> {
    require(requested.isNotEmpty() && requested.size <= 100_000 &&
        requested.distinct().size == requested.size) { "Výber textu je neplatný." }
    val selected = requested.toSet()
    // Ids come back in transcript order, not in request order. If the words hold a duplicate id
    // that was requested, the size check below fails.
    val rows = words.filter { (it["id"] as Number).toLong() in selected }
    require(rows.size == requested.size) { "Prepis sa medzičasom zmenil. Otvor úsek znova." }
    require(rows.all { it["stable"] == true }) {
        "Predbežný text sa ešte spresňuje. Počkaj na jeho ustálenie."
    }
    return rows.map { (it["id"] as Number).toLong() }
}
