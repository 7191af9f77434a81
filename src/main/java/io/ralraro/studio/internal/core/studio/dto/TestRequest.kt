/*
 * Holds a serializable test-run request and turns it into contract-test settings. Exclusions and
 * selections become one filter expression, and snapshot entries become earlier-run metrics summed
 * per operation through the private merge and plus helpers. The description method gives a
 * readable summary that leaves out previousTestId and snapshot.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import io.ralraro.test.ContractTestSettings
import io.ralraro.test.reports.TestReportListener
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class TestRequest(
    public val path: String,
    public val testBaseUrl: String,
    public val generative: Boolean? = null,
    public val exclusions: List<TestDataRequest> = emptyList(),
    public val selections: List<TestDataRequest> = emptyList(),
    public val previousTestId: String? = null,
    public val snapshot: List<TestDataRequest>? = emptyList()
) {
    public fun getSettings(reportBaseDirectory: String, listenerToSse: TestReportListener, configFilePath: String): ContractTestSettings {
        val excludeFilter = exclusions.joinToString(" && ") { it.toExcludeFilter() }
        // Wrapping the OR-ed selections in parentheses keeps the later && with the exclusions from
        // binding to only the last selection; with no selections the string stays empty.
        val includeFilter = selections.joinToString(" || ") { it.toIncludeFilter() }.let { if (it.isEmpty()) it else "( $it )" }
        // Empty parts are dropped, so selections A and B with exclusions X and Y give "( A || B )
        // && X && Y", and no entries at all give an empty string.
        val combinedFilter = listOf(includeFilter, excludeFilter).filter { it.isNotEmpty() }.joinToString(" && ")
        val specType = File(path).requireSpecType()
        val selectedIdentifiers = selections.asSequence().map { it.toOpenApiIdentifier() }.toSet()
        // Metrics of earlier runs for snapshot entries that are neither excluded nor selected again
        val previousRunMetrics = snapshot.orEmpty().asSequence().filter { it.isExcluded == false }
            .filter { it.toOpenApiIdentifier() !in selectedIdentifiers }
            .map { it.toPreviousRunMetrics(specType) }
            .fold(mutableMapOf<OpenAPIOperation, CtrfOperationMetrics>()) { acc, (operation, metrics) ->
                acc.merge(operation, metrics)
            }

        // A blank combined filter is passed as null.
        return ContractTestSettings(
            testBaseUrl,
            File(path).canonicalPath,
            combinedFilter.ifBlank { null },
            configFilePath,
            generative,
            reportBaseDirectory,
            listOf(listenerToSse),
            null,
            true,
            previousRunMetrics
        )
    }

    public fun description(): String {
        return buildString {
            append("path='").append(path).append('\'')
            append(", testBaseUrl='").append(testBaseUrl).append('\'')
            append(", generative=").append(generative)
            append(", exclusions=").append(exclusions)
            append(", selections=").append(selections)
        }
    }

    /**
     * Used as the fold accumulator: it adds to the map in place and returns the same map for the
     * next step.
     */
    private fun MutableMap<OpenAPIOperation, CtrfOperationMetrics>.merge(
        key: OpenAPIOperation,
        metric: CtrfOperationMetrics
    ): MutableMap<OpenAPIOperation, CtrfOperationMetrics> {
        // A repeated operation is summed rather than replaced, so earlier entries of 2 and 3
        // attempts become 5.
        this[key] = this[key]?.plus(metric) ?: metric
        return this
    }

    /**
     * Adds attempts and matches field by field.
     */
    private operator fun CtrfOperationMetrics.plus(other: CtrfOperationMetrics): CtrfOperationMetrics {
        return CtrfOperationMetrics(
            this.attempts + other.attempts,
            this.matches + other.matches
        )
    }
}
