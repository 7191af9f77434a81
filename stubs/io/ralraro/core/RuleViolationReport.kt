// Stands in for the maker's core library: rule violations (reasons a scenario is not tested) and
// their serializable snapshots.
package io.ralraro.core

import kotlinx.serialization.Serializable

interface RuleViolation {
    val id: String
    val title: String
    val summary: String
}

@Serializable
data class RuleViolationSnapshot(val id: String, val title: String, val summary: String)

class RuleViolationReport(val violations: List<RuleViolation>) {
    fun toSnapShots(): List<RuleViolationSnapshot> = violations.map { RuleViolationSnapshot(it.id, it.title, it.summary) }
}
