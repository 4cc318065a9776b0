/*
 * Runs `process` on one named background thread and keeps only the newest submitted value.
 * Submissions made while work is under way overwrite the waiting value, and each overwrite is
 * counted in `replaced`. The `running` flag, guarded by `mutex`, decides whether a submit starts a
 * drain task. `resetCounters` and `close` require the worker to be idle.
 */
package com.pelvatix.app

import java.util.concurrent.Executors

internal class LatestWindowWorker<T>(
    name: String,
    private val process: (T) -> Unit,
) {
    private val mutex = Any()
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, name) }
    private var pending: T? = null

    @Volatile
    var running = false
        private set

    @Volatile
    var replaced = 0
        private set

    @Volatile
    var error: Throwable? = null
        private set

    fun submit(value: T) {
        var startDrainer = false
        synchronized(mutex) {
            // Counts values that were overwritten before they were processed.
            if (pending != null) replaced++
            pending = value
            if (!running) {
                running = true
                startDrainer = true
            }
        }
        if (!startDrainer) return
        executor.execute {
            while (true) {
                val latest = synchronized(mutex) {
                    val value = pending
                    pending = null
                    // `running` is cleared under the same lock that finds `pending` empty. A
                    // racing submit either lands before this and gets drained, or sees `running`
                    // false and starts a new drainer.
                    if (value == null) running = false
                    value
                } ?: return@execute
                try {
                    process(latest)
                } catch (throwable: Throwable) {
                    // Failures are recorded, with the latest one kept, and draining continues.
                    error = throwable
                }
            }
        }
    }

    fun awaitIdle(timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        // Polls every 10 ms. A timeout of 0 checks only once.
        while (running && System.nanoTime() < deadline) Thread.sleep(10)
        return !running
    }

    fun resetCounters() {
        check(!running)
        replaced = 0
        error = null
    }

    fun close() {
        check(!running)
        executor.shutdown()
    }
}
