/*
 * Holds a sample range, a release time in milliseconds and a flag that marks the last window.
 */
package com.pelvatix.app

data class AudioWindow(
    val startSample: Long,
    val endSample: Long,
    val releasedMs: Long,
    val final: Boolean = false,
)
