/*
 * Tracks a cancellation request that can arrive before or after a coroutine job is bound, and
 * cancels that job in either order.
 */
package io.ralraro.studio.internal.core.studio.events

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

internal class CancellationGuard {
    private val job = AtomicReference<Job?>(null)
    private val cancelled = AtomicBoolean(false)

    val isCancelled: Boolean
        get() = cancelled.get()

    fun bindJob(newJob: Job) {
        check(job.compareAndSet(null, newJob)) { "Job already bound" }
        // If cancel() ran before any job was bound, the flag is already set, so the newly bound
        // job is cancelled here.
        if (cancelled.get()) newJob.cancel()
    }

    fun cancel() {
        cancelled.set(true)
        job.get()?.cancel()
    }
}
