// Stands in for the maker's core library: the test engine's decision per scenario (run it, or skip
// it with the reasons why).
package io.ralraro.core.utilities

import io.ralraro.core.RuleViolation
import io.ralraro.core.RuleViolationReport

sealed class Decision<out T, out C> {
    abstract val context: C

    data class Execute<out T, out C>(val value: T, override val context: C) : Decision<T, C>()
    data class Skip<out C>(val reasoning: Reasoning, override val context: C) : Decision<Nothing, C>()
}

data class Reasoning(val mainReason: RuleViolation, val otherReasons: List<RuleViolation> = emptyList()) {
    fun toRuleViolationReport(): RuleViolationReport = RuleViolationReport(listOf(mainReason) + otherReasons)
}
