/*
 * Pending holds a task's block until start; Running holds its cancellation guard.
 */
package io.ralraro.studio.internal.core.studio.events

internal sealed interface TaskState {
    data class Pending(val block: suspend () -> Unit) : TaskState
    class Running(val job: CancellationGuard) : TaskState
}
