package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Counts of the old spec's scenarios that pass, fail or are work in progress, and the breaking issues. */
@Serializable
data class OpenApiBackwardCompatibilityResponse(
    val passed: Int = 0,
    val failed: Int = 0,
    val wip: Int = 0,
    val issues: List<IssueWithExtras> = emptyList(),
) {
    /**
     * Each increment returns a new copy, so callers must keep the result. This instance never
     * changes.
     */
    fun incrementPassed() = copy(passed = passed + 1)
    fun incrementFailed() = copy(failed = failed + 1)
    fun incrementWip() = copy(wip = wip + 1)
}
