// Stands in for the maker's reporter library: the coverage remark shown next to an operation.
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus(val value: String) {
    COVERED("Covered"),
    MISSING_IN_SPEC("Missing In Spec"),
    NOT_IMPLEMENTED("Not Implemented"),
    NOT_TESTED("Not Tested"),
    MISMATCH("Mismatch"),
    NOT_USED("Not Used"),
}
