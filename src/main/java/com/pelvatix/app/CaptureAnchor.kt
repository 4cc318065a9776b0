package com.pelvatix.app

data class CaptureAnchor(
    val start: Long,
    val end: Long,
    val endMs: Long,
)
