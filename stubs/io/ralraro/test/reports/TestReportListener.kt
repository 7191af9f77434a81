// Stands in for the maker's test engine: the callbacks through which a contract test run reports
// endpoints, decisions, results, coverage and its end.
package io.ralraro.test.reports

import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.utilities.Decision
import io.ralraro.test.API
import io.ralraro.test.ContractTest
import io.ralraro.test.reports.coverage.Endpoint

interface TestReportListener {
    fun onActuator(enabled: Boolean)
    fun onActuatorApis(apisNotExcluded: List<API>, apisExcluded: List<API>)
    fun onEndpointApis(endpointsNotExcluded: List<Endpoint>, endpointsExcluded: List<Endpoint>)
    fun onPathCoverageCalculated(path: String, pathCoverage: Int)
    fun onGovernance(result: Result)
    fun onTestDecision(decision: Decision<ContractTest, Scenario>)
    fun onTestResult(result: TestExecutionResult)
    fun onTestsComplete()
    fun onEnd()
    fun onCoverageCalculated(coverage: Int, absoluteCoverage: Int)
    fun onExampleErrors(resultsBySpecFile: Map<String, Result>)
}
