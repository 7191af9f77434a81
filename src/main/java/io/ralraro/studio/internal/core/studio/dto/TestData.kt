/*
 * Holds one test outcome in a serializable form, built either from a TestExecutionResult or from a
 * HookTestRecord through the two secondary constructors. Companion helpers work out the details
 * text, the elapsed time and, for executions only, an identifier taken from the scenario and its
 * first response.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Issue
import io.ralraro.core.getCaseInsensitive
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.test.reports.TestExecutionResult
import kotlinx.serialization.Serializable

@Serializable
data class TestData(
    val name: String,
    val result: TestResult,
    val details: String,
    val issues: List<Issue>,
    val time: Long,
    val request: List<IOData?> = emptyList(),
    val response: List<IOData?> = emptyList(),
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val qualifiers: List<CtrfTestQualifiers> = emptyList(),
    @Serializable(with = DataRepresentationDeserializer::class)
    val identifier: DataRepresentation? = null,
) {
    constructor(result: TestExecutionResult) : this(
        name = result.name,
        result = result.testRecord.result,
        details = detailsOf(result),
        issues = result.result.toIssues(),
        time = timeOf(result),
        request = result.request.map { IOData.from(it) },
        response = result.response.map { IOData.from(it) },
        qualifiers = result.testRecord.testQualifiers(),
        identifier = identifierBasedOnResponse(result)
    )

    /**
     * Hook records leave qualifiers empty and identifier null, and their single request and
     * response are each wrapped in a one-element list.
     */
    constructor(result: HookTestRecord) : this(
        name = result.name,
        result = result.testResult,
        details = detailsOf(result),
        issues = result.result.toIssues(),
        time = timeOf(result),
        request = listOf(IOData.from(result.request)),
        response = listOf(IOData.from(result.response))
    )

    companion object {
        private fun detailsOf(result: TestExecutionResult): String {
            val details = result.result.reportString()
            // An empty report string counts as success, so a test named "login" with no findings
            // gets the details "login has SUCCEEDED".
            return details.ifEmpty { "${result.name} has SUCCEEDED" }
        }

        private fun detailsOf(result: HookTestRecord): String {
            val details = result.result.reportString()
            return details.ifEmpty { "${result.name} has SUCCEEDED" }
        }

        private fun timeOf(result: TestExecutionResult): Long {
            // With no response time the elapsed time is 0; otherwise it is the difference, so a
            // request at 1000 and a response at 1250 give 250.
            val responseTime = result.responseTime ?: return 0
            return responseTime - result.requestTime
        }

        private fun timeOf(result: HookTestRecord): Long {
            val responseTime = result.responseTime ?: return 0
            // A missing hook request time is treated as 0, so in that case the result is the raw
            // response time.
            return responseTime - (result.requestTime ?: 0)
        }

        private fun identifierBasedOnResponse(execution: TestExecutionResult): DataRepresentation {
            val response = execution.response.firstOrNull()
            // SOAP scenarios are identified by the SOAPAction header of the first request
            if (execution.scenario.soapActionUnescaped != null) {
                // The SOAP branch checks only the scenario's SOAP action, but the identifier uses
                // the header of the first request, falling back to "Unknown".
                val request = execution.request.firstOrNull()
                val soapAction = request?.headers?.getCaseInsensitive(BreadCrumb.SOAP_ACTION.value)?.value
                return DataRepresentation.soapFrom(execution.scenario, soapAction ?: "Unknown")
            }
            // With no response, the status falls back to 1000 and the response content type to
            // null.
            return DataRepresentation.from(
                execution.scenario.path,
                execution.scenario.method,
                response?.status ?: 1000,
                execution.scenario.requestContentType,
                response?.contentType()
            )
        }
    }
}
