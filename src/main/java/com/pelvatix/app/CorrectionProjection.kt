/*
 * Folds an ordered log of recording edits into per-word lookup tables and rewrites transcript
 * words with them. init drops undo entries and their targets, then replays the rest in order so
 * later edits win. Each surviving text edit is then keyed by its first word, and its other words
 * are hidden. project and the selection checks read these tables.
 */
package com.pelvatix.app

class CorrectionProjection(
    val operations: List<RecordingEdit> = emptyList(),
) {
    private val undone = operations
        .filter { it.kind == "undo" }
        .mapNotNull { it.target }
        .toSet()
    val active = operations.filter { it.kind != "undo" && it.id !in undone }
    val names = LinkedHashMap<String, String>()
    val speakers = mutableMapOf<Long, Int>()
    val textEdits = LinkedHashMap<String, RecordingEdit>()
    private val textStarts = mutableMapOf<Long, RecordingEdit>()
    private val hidden = mutableSetOf<Long>()
    private val textMembership = mutableMapOf<Long, RecordingEdit>()
    val title: String?

    init {
        active.forEach { edit ->
            when (edit.kind) {
                "speaker" -> {
                    // Each listed word gets this edit's speaker, and a later speaker edit on the
                    // same word overwrites it.
                    edit.wordIds.forEach { speakers[it] = edit.speaker!! }
                    if (!edit.name.isNullOrBlank()) {
                        names[edit.speaker!!.toString()] = edit.name!!
                    }
                }
                "name" -> names[edit.speaker!!.toString()] = edit.name!!
                "text" -> {
                    // A newer text edit replaces every earlier one that shares a word with it.
                    val edited = edit.wordIds.toSet()
                    // Example: if edit A on words [3,4] is stored, edit B on [4,5] removes A and
                    // only B remains.
                    textEdits.entries.removeAll { old ->
                        old.value.wordIds.any(edited::contains)
                    }
                    textEdits[edit.id] = edit
                }
                "delete" -> hidden.addAll(edit.wordIds)
            }
        }
        title = active.lastOrNull { it.kind == "title" }?.text
        textEdits.values.forEach { edit ->
            textStarts[edit.wordIds.first()] = edit
            // Only the first word stays visible, and project uses it to stand for the whole edited
            // span.
            hidden.addAll(edit.wordIds.drop(1))
            edit.wordIds.forEach { textMembership[it] = edit }
        }
    }

    val lastEditId get() = active.lastOrNull()?.id

    /**
     * Returns the words of the text edit holding first that come before it. For example, edit
     * [4,5,6] with first 6 gives {4,5}, and a word in no text edit gives an empty set.
     */
    fun precedingTextIds(first: Long): Set<Long> =
        textMembership[first]?.wordIds.orEmpty()
            .takeWhile { it != first }.toSet()

    /**
     * Throws when ids covers only part of a text edit, such as {5} against edit [4,5]. Covering an
     * edit fully, or not at all, passes.
     */
    fun requireWholeTextEdits(ids: Set<Long>) {
        if (textEdits.values.any { edit ->
                edit.wordIds.any(ids::contains) && !ids.containsAll(edit.wordIds)
            }
        ) {
            throw IllegalArgumentException("Vyber celý už opravený úsek. Časť opravy sa nedá prepísať samostatne.")
        }
    }

    fun project(words: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val byId = words.associateBy { (it["id"] as Number).toLong() }
        return words.mapNotNull { current ->
            val id = (current["id"] as Number).toLong()
            if (id in hidden) return@mapNotNull null
            val edit = textStarts[id]
            val sourceIds =
                edit?.wordIds?.mapNotNull(byId::get) ?: listOf(current)
            val ids = sourceIds.map { (it["id"] as Number).toLong() }
            // The last word in the span that has a speaker override decides the merged word's
            // speaker.
            val speaker = ids.mapNotNull(speakers::get).lastOrNull()
            val originals = sourceIds.map { it["text"].toString() }
            // With a speaker override, uncertain is true only for speaker -1. Without one, any
            // uncertain source word marks the merged word uncertain, and end is the latest end
            // among the source words.
            current + mapOf(
                "sourceWordIds" to ids,
                "originalText" to joinWords(originals),
                "text" to (edit?.text ?: current["text"]),
                "end" to sourceIds.maxOf { (it["end"] as Number).toDouble() },
                "speaker" to (speaker ?: current["speaker"]),
                "uncertain" to if (speaker == null) sourceIds.any { it["uncertain"] == true } else speaker == -1,
                "speakerEdited" to (speaker != null),
                "textEdited" to (edit != null),
                "textNeedsReview" to if (edit != null) false else current["textNeedsReview"],
            )
        }
    }
}
