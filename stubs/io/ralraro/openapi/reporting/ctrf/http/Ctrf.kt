// Stands in for the maker's CTRF reporting: serves a stub's results so far as a CTRF summary at
// GET /_ralraro/ctrf.
package io.ralraro.openapi.reporting.ctrf.http

import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord

fun ctrf(records: () -> List<TestResultRecord>): List<RequestHandler> = listOf(RequestHandler { request ->
    if (!request.method.equals("GET", true) || request.path != "/_ralraro/ctrf") return@RequestHandler null
    val all = records()
    val summary = mapOf(
        "tests" to all.size,
        "passed" to all.count { it.result == TestResult.Success },
        "failed" to all.count { it.result != TestResult.Success },
    ).mapValues { NumberValue(it.value) }
    HttpResponse(200, mapOf("Content-Type" to "application/json"),
        JSONObjectValue(mapOf("results" to JSONObjectValue(mapOf("summary" to JSONObjectValue(summary))))))
})
