/*
 * Outcome of one identify call, with -1 meaning no voice.
 */
package com.pelvatix.app

data class VoiceDecision(
    val id: Int,
    val similarity: Float,
    val uncertain: Boolean,
    val reason: String
)
