/*
 * Describes one recording edit by kind and time, with optional word ids, text, speaker, name and
 * target.
 */
package com.pelvatix.app

data class RecordingEdit(
    val id: String,
    val kind: String,
    val at: Long,
    val wordIds: List<Long> = emptyList(),
    val text: String? = null,
    val speaker: Int? = null,
    val name: String? = null,
    val target: String? = null
)
