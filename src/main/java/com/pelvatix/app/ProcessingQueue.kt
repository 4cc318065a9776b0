/*
 * Holds tasks in insertion order and runs at most one at a time by moving each task's status
 * string through its lifecycle. A worker takes work with next and reports the outcome with finish.
 * Pause and cancel on a running task only request the change, and finish sets the final status.
 */
package com.pelvatix.app

class ProcessingQueue(val tasks: MutableList<ProcessingTask> = mutableListOf()) {
    fun add(task: ProcessingTask): ProcessingTask {
        require(tasks.none { it.id == task.id })
        // Non-learn tasks of one session exclude each other while unfinished; learn tasks skip
        // this check.
        if (task.sessionId != null && task.kind != "learn") require(tasks.none {
            it.sessionId == task.sessionId && it.unfinished && it.kind != "learn"
        }) { "Táto nahrávka už má úlohu vo fronte." }
        tasks += task
        return task
    }
    fun next(): ProcessingTask? {
        check(tasks.none { it.active }) { "Súčasne môže bežať iba jedna úloha." }
        // Picks the earliest-added queued task, so the order of add calls is the run order.
        return tasks.firstOrNull { it.status == "queued" }?.also { it.status = "running" }
    }
    fun get(id: String): ProcessingTask = tasks.firstOrNull { it.id == id } ?: error("Úloha sa nenašla.")
    fun pause(id: String): ProcessingTask = get(id).also { it.status = when (it.status) { "queued" -> "paused"; "running" -> "pausing"; else -> it.status } }
    fun resume(id: String): ProcessingTask = get(id).also {
        require(it.status in setOf("paused","failed","cancelled"))
        if (it.sessionId != null && it.kind != "learn") require(tasks.none { other -> other.id != id && other.sessionId == it.sessionId && other.unfinished && other.kind != "learn" })
        it.status = "queued"; it.error=null
    }
    /**
     * Queued or paused tasks become cancelled, while completed, failed or cancelled ones keep
     * their status.
     */
    fun cancel(id: String): ProcessingTask = get(id).also { if (it.active) it.status = "cancelling" else if (it.unfinished) it.status="cancelled" }
    fun finish(id: String, status: String, error: String? = null): ProcessingTask = get(id).also {
        require(status in setOf("completed","paused","failed","cancelled"))
        it.status=status; it.error=error; if (status=="completed") { it.progress=1.0; it.stage="done" }
    }
    fun recover() {
        tasks.filter { it.active }.forEach { it.status = if (it.status=="cancelling") "cancelled" else "paused" }
        // This runs after the first pass, so a custom task that was running, and is now paused,
        // also ends up failed.
        tasks.filter { it.kind=="custom" && it.unfinished }.forEach {
            it.status="failed"; it.error="Prechádzajúca operácia bola prerušená. Spusti ju znova."
        }
    }
    // Queued tasks get their 1-based place in the queue; all others get position 0.
    fun snapshot(): List<Map<String, Any?>> {
        var index = 0
        return tasks.map { it.map(if (it.status=="queued") ++index else 0) }
    }
}
