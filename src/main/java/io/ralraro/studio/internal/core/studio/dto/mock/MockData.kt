/*
 * Turns three kinds of mock events into one serializable record, each paired with a TestResult
 * that the caller supplies. Each secondary constructor maps its event's fields onto the primary
 * constructor in the same order, and results become issues through toIssues.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.Issue
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import kotlinx.serialization.Serializable

/**
 * The hook fields default to null, so a record built without hook data serializes them as absent
 * values.
 */
@Serializable
data class MockData(
    val name: String,
    val result: TestResult,
    val details: String,
    val issues: List<Issue>,
    val time: Long,
    val request: IOData?,
    val response: IOData?,
    val preHookRequest: IOData? = null,
    val postHookResponse: IOData? = null,
) {
    /**
     * Time is responseTime minus requestTime when a response time exists, else 0; for example,
     * 1000 and 1250 give 250. Hook results are converted only when present.
     */
    constructor(data: MockEvent, result: TestResult):
            this(
                data.name,
                result,
                data.details,
                data.result.toIssues(),
                data.responseTime?.let { it - data.requestTime } ?: 0,
                IOData.from(data.request),
                IOData.from(data.response),
                data.preHookRequest?.let { IOData.fromRequestInterceptorResult(it) },
                data.postHookResponse?.let { IOData.fromResponseInterceptorResult(it) },
            )

    /**
     * Hook fields keep their null defaults.
     */
    constructor(event: AsyncMockEvent, result: TestResult):
            this(
                event.name,
                result,
                event.details,
                event.result.toIssues(),
                event.responseTime?.let { it - event.requestTime } ?: 0,
                IOData.from(event.request),
                IOData.from(event.response)
            )

    /**
     * Mirrors the async mapping, including the zero time when no response time exists.
     */
    constructor(event: WorkflowMockEvent, result: TestResult):
            this(
                event.name,
                result,
                event.details,
                event.result.toIssues(),
                event.responseTime?.let { it - event.requestTime } ?: 0,
                IOData.from(event.request),
                IOData.from(event.response)
            )
}
