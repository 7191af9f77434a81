/*
 * Tracks attempt and match counts per API operation so that each recorded scenario or test result
 * can be labelled with a coverage status. initialize seeds every endpoint with zero counts and
 * should run first, because recordTestResult only updates operations that were already seeded,
 * while recordScenario adds operations it has not seen. Both record paths share incrementMetrics
 * and statusFor. The two factory presets choose which statuses mean unmatched and not attempted.
 */
package io.ralraro.studio.internal.core.studio.coverage

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.test.TestResultRecord
import io.ralraro.test.openAPIOperationFrom
import io.ralraro.test.reports.coverage.Endpoint

class CoverageTracker(
    private val unmatchedStatus: CoverageStatus,
    private val notAttemptedStatus: CoverageStatus
) {
    private val metricsByOperation = mutableMapOf<APIOperation, CtrfOperationMetrics>()

    fun initialize(endpoints: List<Endpoint>) {
        // Counts are built in a separate map and swapped in afterwards, so all earlier counts are
        // dropped; endpoints that map to the same operation collapse into a single zero entry.
        val seededMetrics = LinkedHashMap<APIOperation, CtrfOperationMetrics>(endpoints.size.coerceAtLeast(16))
        endpoints.forEach { endpoint ->
            val operation: OpenAPIOperation = endpoint.toOpenApiOperation()
            seededMetrics[operation] = CtrfOperationMetrics(attempts = 0, matches = 0)
        }
        metricsByOperation.clear()
        metricsByOperation.putAll(seededMetrics)
    }

    fun recordScenario(scenario: Scenario, response: HttpResponse): Pair<Boolean, String> {
        val operation = openAPIOperationFrom(
            scenario,
            convertPathParameterStyle(scenario.path)
        )
        // Unseen operations start from zero here, so a scenario outside the seeded endpoints is
        // still tracked.
        val previous = metricsByOperation[operation] ?: CtrfOperationMetrics(0, 0)
        val matched = scenario.matchesStatusAndContentType(response)
        val updated = incrementMetrics(previous, matched)
        metricsByOperation[operation] = updated
        return matched to statusFor(updated, fallback = notAttemptedStatus).value
    }

    fun recordTestResult(record: TestResultRecord): String {
        // Only the first listed operation is counted; a record with no operations is reported as
        // not attempted and no counts change.
        val operation = record.operations.firstOrNull() ?: return notAttemptedStatus.value
        // An operation that was never seeded is reported as missing in the spec and is not
        // recorded.
        val previous = metricsByOperation[operation] ?: return CoverageStatus.MISSING_IN_SPEC.value
        val updated = incrementMetrics(previous, record.matchesResponseIdentifiers)
        metricsByOperation[operation] = updated
        return statusFor(updated, fallback = notAttemptedStatus).value
    }

    /**
     * Example: attempts 2 and matches 1 followed by a miss give attempts 3 and matches 1; the
     * returned copy replaces the map entry.
     */
    private fun incrementMetrics(previous: CtrfOperationMetrics, matched: Boolean): CtrfOperationMetrics {
        return previous.copy(
            attempts = previous.attempts + 1,
            matches = previous.matches + if (matched) 1 else 0
        )
    }

    // Covered once anything matched, unmatched if only attempted, otherwise the given fallback.
    private fun statusFor(metrics: CtrfOperationMetrics, fallback: CoverageStatus): CoverageStatus {
        return when {
            metrics.attempts > 0 && metrics.matches > 0 -> CoverageStatus.COVERED
            // Example: attempts 3 and matches 0 give the unmatched status chosen at construction.
            metrics.attempts > 0 -> unmatchedStatus
            else -> fallback
        }
    }

    /**
     * ofNotImplemented marks misses NOT_IMPLEMENTED and untouched operations NOT_TESTED;
     * ofMismatch uses MISMATCH and NOT_USED.
     */
    companion object Factory {
        fun ofNotImplemented(): CoverageTracker = CoverageTracker(CoverageStatus.NOT_IMPLEMENTED, CoverageStatus.NOT_TESTED)
        fun ofMismatch(): CoverageTracker = CoverageTracker(CoverageStatus.MISMATCH, CoverageStatus.NOT_USED)
    }
}
