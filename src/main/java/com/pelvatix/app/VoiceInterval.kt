/*
 * Holds one speaker's time span, with a flag marking uncertain attribution.
 */
package com.pelvatix.app

data class VoiceInterval(val start: Double, val end: Double, val speaker: Int, val uncertain: Boolean = false)
