// Stands in for the maker's core library: the outcome of a match or check (Success / Failure with
// nested causes, breadcrumbs, rule ids and source locations), its report text and its issues.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException

sealed class Result {
    /** The scenario the result belongs to, when known. */
    var scenario: Scenario? = null

    @get:JvmName("isSuccessProperty")
    val isSuccess: Boolean get() = this is Success

    fun isSuccess(): Boolean = this is Success

    abstract fun reportString(): String

    open fun toIssues(): List<Issue> = emptyList()

    fun throwOnFailure(): Result = if (this is Failure) throw ContractException(reportString()) else this

    class Success(val message: String = "") : Result() {
        override fun reportString(): String = message
        override fun equals(other: Any?): Boolean = other is Success
        override fun hashCode(): Int = 1
        override fun toString(): String = "Success"
    }

    data class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val isPartial: Boolean = false,
        val ruleViolations: List<IssueRuleViolation> = emptyList(),
        val sourceLocations: List<SourceLocation> = emptyList(),
        val causes: List<Failure> = listOfNotNull(cause),
    ) : Result() {
        val isPartialFailure: Boolean get() = isPartial

        /** Puts [crumb] in front of this failure's breadcrumb. */
        fun breadCrumb(crumb: String): Failure =
            copy(breadCrumb = listOf(crumb, breadCrumb).filter { it.isNotBlank() }.joinToString(".")).keep(this)

        fun mapSourceLocations(transform: (String) -> String): Failure =
            copy(
                sourceLocations = sourceLocations.map { it.copy(filePath = transform(it.filePath)) },
                causes = causes.map { it.mapSourceLocations(transform) },
            ).keep(this)

        fun transformRecursive(transform: (Failure) -> Failure): Failure =
            transform(copy(causes = causes.map { it.transformRecursive(transform) }).keep(this)).keep(this)

        private fun keep(from: Result): Failure = also { if (it.scenario == null) it.scenario = from.scenario }

        /** Leaf failures with the full breadcrumb and the messages from the top down. */
        private fun leaves(prefix: String, messages: List<String>): List<Triple<String, List<String>, Failure>> {
            val crumb = listOf(prefix, breadCrumb).filter { it.isNotBlank() }.joinToString(".")
            val msgs = if (message.isBlank()) messages else messages + message
            if (causes.isEmpty()) return listOf(Triple(crumb, msgs, this))
            return causes.flatMap { it.leaves(crumb, msgs) }
        }

        override fun reportString(): String = leaves("", emptyList()).joinToString("\n\n") { (crumb, msgs, _) ->
            listOfNotNull(crumb.takeIf { it.isNotBlank() }?.let { ">> $it" }, msgs.joinToString("\n").ifBlank { null })
                .joinToString("\n\n")
        }

        override fun toIssues(): List<Issue> = leaves("", emptyList()).map { (crumb, msgs, leaf) ->
            Issue(
                message = msgs.joinToString("\n"),
                breadCrumb = crumb,
                ruleViolations = leaf.ruleViolations,
                sourceLocations = sourceLocations + leaf.sourceLocations.filter { it !in sourceLocations },
                isPartial = leaf.isPartial || isPartial,
            )
        }

        fun toMatchFailureDetailList(): List<MatchFailureDetails> = leaves("", emptyList()).map { (crumb, msgs, leaf) ->
            MatchFailureDetails(crumb.split('.').filter { it.isNotBlank() }, msgs, leaf.isPartial || isPartial)
        }

        companion object {
            fun fromFailures(failures: List<Failure>): Result = Result.fromFailures(failures)
        }
    }

    companion object {
        fun fromFailures(failures: List<Failure>): Result = if (failures.isEmpty()) Success() else Failure(causes = failures)
    }
}

/** One mismatch: the breadcrumb segments leading to it and its messages. */
data class MatchFailureDetails(
    val breadCrumbs: List<String> = emptyList(),
    val errorMessages: List<String> = emptyList(),
    val isPartial: Boolean = false,
)
