// Stands in for the maker's reporter library (CTRF report models): per-operation attempt/match
// counts and the qualifiers the test engine puts on tests and operations.
package io.ralraro.reporter.ctrf.model

data class CtrfOperationMetrics(val attempts: Int, val matches: Int)

/** On a test: the service answered with a status the spec does not declare for the operation. */
enum class CtrfTestQualifiers { UNDECLARED_RESPONSE }

/** On an operation: at least one of its responses was not declared in the spec. */
enum class CtrfOperationQualifiers { UNDECLARED_RESPONSE }
