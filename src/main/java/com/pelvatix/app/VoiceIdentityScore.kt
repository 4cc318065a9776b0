/*
 * Pairs a voice id with its similarity score for automatic selection.
 */
package com.pelvatix.app

data class VoiceIdentityScore(val id: String, val score: Double)
