// Stands in for the maker's test library: writes the run's results as a CTRF JSON report
// (<report dir>/ctrf/ctrf-report.json), as the CLI run leaves under build/reports/ralraro.
package io.ralraro.test

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Result
import io.ralraro.test.reports.TestExecutionResult
import java.io.File

fun writeCtrfReport(dir: File, executions: List<TestExecutionResult>) {
    val tests = executions.map {
        mapOf("name" to it.name, "status" to if (it.result is Result.Success) "passed" else "failed",
            "duration" to ((it.responseTime ?: it.requestTime) - it.requestTime), "message" to it.result.reportString())
    }
    val passed = tests.count { it["status"] == "passed" }
    val summary = mapOf("tests" to tests.size, "passed" to passed, "failed" to tests.size - passed, "pending" to 0, "skipped" to 0, "other" to 0,
        "start" to (executions.minOfOrNull { it.requestTime } ?: 0L), "stop" to System.currentTimeMillis())
    val report = File(dir, "ctrf/ctrf-report.json").apply { parentFile.mkdirs() }
    ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(report, mapOf("results" to mapOf("tool" to mapOf("name" to "ralraro"), "summary" to summary, "tests" to tests)))
}
