/*
 * Turns async test callbacks into serialized studio events sent through an EventPublisher for one
 * session and spec path. Each test result sends one DATA event per operation in its scenario's
 * group, plus a coverage hit the first time an operation id is seen. The set of seen ids then
 * drives the coverage percentage reported at suite end. Suite completion sends an optional ERROR
 * event, then a final coverage DATA event and an END event, in that order.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.core.testing.result.TestResult2
import io.ralraro.async.api.AsyncTestListener
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicInteger

class AsyncTestListenerToSse(
    private val eventId: String,
    private val sseService: EventPublisher,
    private val sessionId: String,
    private val specPath: String,
    private val totalOperations: Int,
    private val hydrate: Boolean = false,
    private val onTest: (TestResult2) -> Unit = {},
) : AsyncTestListener {
    // Counts result callbacks; read only at suite end to detect that no scenario ran.
    private val testCount = AtomicInteger(0)
    private val json = Json { encodeDefaults = true }
    // Distinct operation ids already reported as covered; its size at suite end is the covered
    // count.
    private val coveredOperations = mutableSetOf<String>()

    override fun onTestResult(metadata: TestResult2) {
        testCount.incrementAndGet()
        onTest(metadata)
        val operationGroup = metadata.scenario().operationGroup()
        val testStatus = if (metadata.result().isSuccess()) "success" else "failed"
        for ((index, operation) in operationGroup.operations().withIndex()) {
            val action = operation.action().toString()
            // Falls back to the path when the operation id is blank
            val operationId = operation.operationId().ifBlank { operation.path() }
            val path = operation.path()
            val coverageStatus = "Covered"
            val result = AsyncTestResultEvent(
                coverage = 100,
                operation = operationId,
                channel = path,
                action = action,
                remark = coverageStatus,
                operationIndex = index,
                result = testStatus
            )
            emitEvent(StudioEvent(eventId, EventType.DATA, json.encodeToString(result)))

            // add returns false for an id already seen, so the coverage hit below goes out once
            // per distinct id while the result event above goes out every time.
            if (!coveredOperations.add(operationId)) {
                continue
            }

            val coverageEvent = CoverageHitEvent(
                group = operationId,
                coverage = 100
            )
            emitEvent(StudioEvent(eventId, EventType.DATA, json.encodeToString(coverageEvent)))
        }
    }

    override fun onTestSuiteComplete(metadata: List<TestResult2>) {
        val coveredCount = coveredOperations.size
        // Integer division truncates, so 2 covered of 3 total gives 200 / 3 = 66; a zero total
        // yields 0 instead of dividing by zero.
        val coveragePercentage = if (totalOperations == 0) 0 else (coveredCount * 100 / totalOperations)

        // No result callback ran, so an error event goes out before the coverage and END events.
        if (testCount.get() == 0) {
            val errorEvent = PrerequisiteErrorEvent(
                title = "Async tests could not run",
                details = "No async scenarios were executed."
            )
            emitEvent(StudioEvent(eventId, EventType.ERROR, json.encodeToString(errorEvent)))
        }

        val coverageEvent = CoverageEvent(coverage = coveragePercentage)
        emitEvent(StudioEvent(eventId, EventType.DATA, json.encodeToString(coverageEvent)))

        // Emit completion
        emitEvent(StudioEvent(eventId, EventType.END, "Tests complete"))
    }

    private fun emitEvent(event: StudioEvent) {
        // Emits before returning, so events reach the publisher in the order the callbacks ran.
        runBlocking {
            sseService.emit(sessionId, event, specPath, hydrate)
        }
    }
}
