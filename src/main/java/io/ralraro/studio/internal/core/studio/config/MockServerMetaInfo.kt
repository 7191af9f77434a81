/*
 * Bundles the state of one mock server run: its API config, event id, publisher, session and run
 * mode. It also holds atomic references to the server and its coroutine job, which can be set or
 * swapped after construction.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.mock.MockServer
import io.ralraro.studio.internal.core.studio.spec.RunMode
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

data class MockServerMetaInfo(
    val apiConfig: ApiConfig,
    val eventId: String,
    val sseEventPublisher: SseEventPublisher,
    val serverRef: AtomicReference<MockServer?>,
    val jobRef: AtomicReference<Job?>,
    val sessionId: String,
    val procType: RunMode,
) {
    // False while no server has been set.
    fun isHandling(timeout: Long): Boolean {
        val server = serverRef.get() ?: return false
        // True only when the current server reports itself timed out for the given timeout.
        return server.isTimedOut(timeout)
    }
}
