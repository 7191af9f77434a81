// Stands in for the maker's test engine: one executed contract test with its exchange and verdict.
package io.ralraro.test.reports

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.test.TestResultRecord

class TestExecutionResult(
    val name: String,
    val scenario: Scenario,
    val testRecord: TestResultRecord,
    val result: Result,
    val request: List<HttpRequest>,
    val response: List<HttpResponse>,
    val requestTime: Long,
    val responseTime: Long?,
)
