/*
 * Unit tests of the ProcessingQueue rules that run without Android. A recording may have only one
 * unfinished task, except for learn tasks. Ids must be unique. Only one task runs at a time, and
 * pausing or cancelling a running task waits until it finishes. recover turns tasks that were
 * interrupted by a restart into resumable or failed ones.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProcessingQueueTest {
    /**
     * The session defaults to the task's own id, so helper tasks conflict only when a session is
     * given explicitly. The id is also passed as the fourth constructor argument.
     */
    private fun t(id: String, session: String? = id, kind: String = "transcribe", status: String = "queued") = ProcessingTask(id, kind, session, id, status = status)
    private fun queue(vararg tasks: ProcessingTask) = ProcessingQueue(tasks.toMutableList())
    /**
     * Any RuntimeException counts as a refusal.
     */
    private fun fails(block: () -> Unit) { assertThrows(RuntimeException::class.java, block) }

    @Test
    fun oneUnfinishedTaskPerRecordingWithLearnTasksExempt() {
        // Session s starts with queued task a; t is used for a completed task, which does not
        // block new work on t.
        val queue = queue(t("a", "s"), t("l1", "s", "learn"), t("c1", null, "custom"), t("d", "t", status = "completed"))
        // Learn tasks on s and custom tasks with no session are accepted alongside others, and t
        // takes a new task because its only task is done.
        queue.add(t("l2", "s", "learn")); queue.add(t("c2", null, "custom")); queue.add(t("t"))
        fails { queue.add(t("b", "s", "identify")) }
        // The id a is rejected again even for a different session.
        fails { queue.add(t("a", "other")) }
        // Cancelling a frees session s for a new task, and a cancelled task cannot be resumed.
        queue.cancel("a"); queue.add(t("b", "s", "compress"))
        fails { queue.resume("a") }
    }

    @Test
    fun queuedTasksHavePositionsAndOneRunsAtATime() {
        val queue = queue(t("a"), t("b"), t("c"), t("d"))
        assertEquals("a", queue.next()!!.id)
        fails { queue.next() }
        queue.pause("b")
        // Running a and paused b both read position 0, and the queued tasks are numbered from 1 (c
        // = 1, d = 2).
        assertEquals(listOf(0, 0, 1, 2), queue.snapshot().map { it["position"] })
    }

    @Test
    fun runningWorkIsPausedOrCancelledWhenItFinishes() {
        val queue = queue(t("a"), t("b"), t("c", status = "completed"))
        // Pausing running a only marks it pausing, while cancelling queued b takes effect at once.
        // Cancel and pause on completed c change nothing.
        queue.next(); queue.pause("a"); queue.cancel("b"); queue.cancel("c"); queue.pause("c")
        assertEquals(listOf("pausing", "cancelled", "completed"), queue.tasks.map { it.status })
        // A task that is still pausing counts as running, so next refuses.
        fails { queue.next() }
        queue.finish("a", "paused"); queue.resume("a"); queue.next(); queue.cancel("a")
        assertEquals("cancelling", queue.get("a").status)
        queue.finish("a", "completed")
        // Finishing a cancelling task as completed keeps completed, and also sets stage "done" and
        // progress 1.0.
        assertEquals(listOf("completed", "done", 1.0), queue.get("a").run { listOf(status, stage, progress) })
        // finish is refused for a task that is not running, such as cancelled b; resume is refused
        // for a completed task.
        fails { queue.finish("b", "running") }
        fails { queue.resume("c") }
    }

    @Test
    fun restartPausesInterruptedTasksAndFailsCustomOnes() {
        val queue = queue(t("a", status = "running"), t("b", status = "pausing"), t("c", status = "cancelling"), t("d"),
            t("e", null, "custom", "running"), t("f", null, "custom"), t("g", null, "custom", "completed"))
        // recover turns running and pausing tasks into paused and cancelling into cancelled, and
        // leaves queued ones as they are. Custom tasks that were running or queued become failed,
        // with the interruption message as their error. Completed tasks keep a null error.
        queue.recover()
        assertEquals(listOf("paused", "paused", "cancelled", "queued", "failed", "failed", "completed"), queue.tasks.map { it.status })
        assertEquals(listOf(null, "Prechádzajúca operácia bola prerušená. Spusti ju znova."), listOf(queue.get("g").error, queue.get("e").error))
    }
}
