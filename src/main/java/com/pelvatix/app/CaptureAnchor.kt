package com.pelvatix.app

/**
 * Private, so visible only inside this file.
 */
private data class CaptureAnchor(
    val start: Long,
    val end: Long,
    val endMs: Long,
)
