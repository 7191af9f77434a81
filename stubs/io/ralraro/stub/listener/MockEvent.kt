// Stands in for the maker's stub library: what a stub server tells its listeners about each
// exchange it answers (the request, the response, the matched scenario and the outcome).
package io.ralraro.stub.listener

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.InterceptorResult

data class MockEvent(
    val name: String,
    val details: String,
    val result: Result,
    val stubResult: TestResult,
    val requestTime: Long,
    val responseTime: Long?,
    val request: HttpRequest,
    val response: HttpResponse?,
    val scenario: Scenario?,
    val preHookRequest: InterceptorResult<HttpRequest>? = null,
    val postHookResponse: InterceptorResult<HttpResponse>? = null,
)

interface MockEventListener {
    fun onRespond(data: MockEvent)
}
