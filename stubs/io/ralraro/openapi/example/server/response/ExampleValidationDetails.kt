// Stands in for the maker's examples server: turns validation failures into one entry per message,
// located by a JSON path inside the example file.
package io.ralraro.openapi.example.server.response

import io.ralraro.core.MatchFailureDetails

enum class Severity { ERROR, WARNING }

data class ExampleValidationResult(val jsonPath: String, val description: String, val severity: Severity)

class ExampleValidationDetails(private val details: List<MatchFailureDetails>) {
    fun jsonPathToErrorDescriptionMapping(): List<ExampleValidationResult> = details.flatMap { d ->
        val path = "$" + d.breadCrumbs.joinToString("") { if (it.startsWith("[")) it else ".$it" }
        d.errorMessages.filter { it.isNotBlank() }.ifEmpty { listOf("Invalid value") }
            .map { ExampleValidationResult(path, it, if (d.isPartial) Severity.WARNING else Severity.ERROR) }
    }
}
