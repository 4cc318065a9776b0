/*
 * Describes one job and its mutable progress, and flattens it into a map for queue snapshots.
 */
package com.pelvatix.app

data class ProcessingTask(
    val id: String,
    val kind: String,
    val sessionId: String?,
    val label: String,
    val arguments: Map<String, Any?> = emptyMap(),
    var status: String = "queued",
    var stage: String = "waiting",
    var progress: Double? = 0.0,
    var error: String? = null,
    val createdAtMs: Long = System.currentTimeMillis(),
) {
    val active: Boolean get() = status in setOf("running","pausing","cancelling")
    /**
     * Unfinished adds queued and paused to the active states, so completed, failed and cancelled
     * count as finished.
     */
    val unfinished: Boolean get() = active || status in setOf("queued","paused")
    fun map(position: Int = 0): Map<String, Any?> = mapOf("id" to id, "kind" to kind, "sessionId" to sessionId, "label" to label, "arguments" to arguments, "status" to status, "stage" to stage, "progress" to progress, "error" to error, "position" to position, "createdAtMs" to createdAtMs)
}
