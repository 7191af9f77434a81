/*
 * Pairs an issue with the name of the scenario that produced it; the name may be null.
 */
package io.ralraro.studio.internal.core.studio.compatibility

import io.ralraro.core.Issue

data class IssueWithScenario(
    val issue: Issue,
    val scenarioName: String?,
)
