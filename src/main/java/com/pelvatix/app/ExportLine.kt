/*
 * Holds one exported transcript line with its timing, speaker, text and source word ids.
 */
package com.pelvatix.app

data class ExportLine(
    val start: Double,
    val end: Double,
    val speaker: Int,
    val name: String,
    val text: String,
    val ids: List<Long>,
    val wordCount: Int = 1,
    val stable: Boolean = true,
    val edited: Boolean = false,
)
