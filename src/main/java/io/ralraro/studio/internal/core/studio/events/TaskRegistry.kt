/*
 * Keeps coroutine tasks keyed by string id in a concurrent map. register stores a task as Pending,
 * and start swaps it atomically to Running and launches it on the shared scope. The task's entry
 * is removed when its coroutine finishes. stop drops a pending task or cancels a running one.
 * close stops every task and then cancels the scope, so tasks cannot be launched on it afterwards.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.asynctests.KeyMatcher
import io.ralraro.studio.internal.core.studio.errors.StudioStopOutOfMemoryError
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TaskRegistry(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : KeyMatcher, Closeable {
    /**
     * Holds one state per id; an id is absent once its task is stopped while pending or its
     * coroutine has ended.
     */
    private val tasks = ConcurrentHashMap<String, TaskState>()

    fun register(id: String, block: suspend () -> Unit) {
        // compute checks and inserts atomically, so any existing state under the id, pending or
        // running, makes this throw.
        tasks.compute(id) { _, old ->
            old?.let { throw IllegalStateException("Task with id $id is already registered") }
            TaskState.Pending(block = block)
        }
    }

    /**
     * The deferred completes only when start(id) later runs the wrapped block.
     */
    fun <T> runAsync(id: String, block: suspend () -> T): CompletableDeferred<T> =
        CompletableDeferred<T>().also { deferred ->
            register(id) {
                try {
                    deferred.complete(block())
                } catch (e: Throwable) {
                    deferred.completeExceptionally(e)
                    // Rethrowing lets start's handling still see the failure, for example to log a
                    // StudioStopOutOfMemoryError.
                    throw e
                }
            }
        }

    fun isRegistered(id: String): Boolean = tasks.containsKey(id)

    /**
     * Unknown and pending ids give false; a running task matches only after its guard reports
     * cancellation.
     */
    override fun matchesKey(id: String): Boolean = when (val state = tasks[id]) {
        is TaskState.Running -> state.job.isCancelled
        else -> false
    }

    fun start(id: String) {
        val state = tasks[id] ?: throw IllegalStateException("Task $id not registered")
        when (state) {
            is TaskState.Running -> throw IllegalStateException("Task $id already running")
            is TaskState.Pending -> {
                val running = TaskState.Running(CancellationGuard())
                // This compare-and-set fails if stop or another start replaced the pending state
                // after it was read.
                check(tasks.replace(id, state, running)) { "Concurrency error: Task $id state changed" }

                scope.launch {
                    try {
                        // runCatching also catches cancellation and other errors; only
                        // StudioStopOutOfMemoryError is absorbed, and everything else is rethrown.
                        runCatching {
                            state.block()
                        }.getOrElse {
                            if (it is StudioStopOutOfMemoryError) {
                                logger.debug("Task with id $id was stopped using StudioStopOutOfMemoryError")
                            } else {
                                throw it
                            }
                        }
                    } finally {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this Running instance.
                        tasks.remove(id, running)
                    }
                }.let(running.job::bindJob)
            }
        }
    }

    fun stop(id: String) {
        // A pending task is removed by returning null, while a running task stays mapped until its
        // coroutine's finally block removes it.
        tasks.compute(id) { _, old ->
            when (old) {
                null -> throw IllegalStateException("Task with id $id is not registered")
                is TaskState.Pending -> null
                is TaskState.Running -> {
                    old.job.cancel()
                    old
                }
            }
        }
    }

    // Registers and starts a task in one call.
    fun launch(id: String, block: suspend () -> Unit) { register(id, block); start(id) }

    override fun close() {
        // Failures such as an id already removed concurrently are logged, so one failure does not
        // stop the remaining ids or the scope cancellation.
        tasks.keys.forEach { runCatching { stop(it) }.onFailure(logger::debug) }
        runCatching { scope.cancel() }.onFailure(logger::debug)
    }
}
