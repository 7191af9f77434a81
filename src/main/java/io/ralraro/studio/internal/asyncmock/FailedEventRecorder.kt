/*
 * Collects the AsyncMock events whose stub result is Failed, so a session can later ask whether
 * any failure happened and read the failed events.
 */
package io.ralraro.studio.internal.asyncmock

import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.reporter.model.TestResult
import java.util.concurrent.CopyOnWriteArrayList

internal class FailedEventRecorder : AsyncMockListener {
    /**
     * Thread-safe list, so brokers can add events while a reader takes a copied snapshot.
     */
    private val failedEvents = CopyOnWriteArrayList<AsyncMockEvent>()

    override fun onEvent(event: AsyncMockEvent) {
        if (event.stubResult == TestResult.Failed) {
            failedEvents.add(event)
        }
    }

    fun hasFailures(): Boolean = failedEvents.isNotEmpty()

    fun getFailedEvents(): List<AsyncMockEvent> = failedEvents.toList()
}
