// Stands in for the maker's test engine: its small public types (the settings a run is staged with,
// skip reasons, API identities and per-test records).
package io.ralraro.test

import io.ralraro.core.RuleViolation
import io.ralraro.core.Scenario
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.TestReportListener

/**
 * Specs come from [contractPaths] (comma separated) tested against [testBaseURL]; when those are
 * null, from the test entries of [configFile]. [lenient] parses specs leniently.
 */
class ContractTestSettings(
    val testBaseURL: String?,
    val contractPaths: String?,
    val filter: String?,
    val configFile: String,
    val generative: Boolean?,
    val reportBaseDirectory: String?,
    val reportListeners: List<TestReportListener>,
    val overlayFilePath: String? = null,
    val lenient: Boolean = false,
    val previousTestRuns: Map<OpenAPIOperation, CtrfOperationMetrics> = emptyMap(),
)

interface ContractTest

enum class TestSkipReason(override val title: String, override val summary: String) : RuleViolation {
    EXCLUDED("Excluded", "The scenario is excluded by the test filter"),
    NO_EXAMPLE("No example", "No request could be built: the operation has neither an example nor a schema for this response");

    override val id: String get() = name
}

data class API(val method: String, val path: String)

class TestResultRecord(
    val result: TestResult,
    val matchesResponseIdentifiers: Boolean,
    val operations: List<APIOperation>,
    private val undeclaredResponse: Boolean = false,
) {
    fun operationQualifiers(): List<CtrfOperationQualifiers> =
        if (undeclaredResponse) listOf(CtrfOperationQualifiers.UNDECLARED_RESPONSE) else emptyList()

    fun testQualifiers(): List<CtrfTestQualifiers> =
        if (undeclaredResponse) listOf(CtrfTestQualifiers.UNDECLARED_RESPONSE) else emptyList()
}

fun openAPIOperationFrom(scenario: Scenario, path: String): OpenAPIOperation = OpenAPIOperation(
    path, scenario.method, scenario.requestContentType, scenario.status, RalraroProtocol.HTTP, scenario.responseContentType
)
