/*
 * A text span with times; the merge reads only its text.
 */
package com.pelvatix.app

data class TimedText(val start: Double, val end: Double, val text: String)
