// Stands in for the maker's example validation module: checks one example file's request and
// response against the operation it addresses in an OpenAPI spec (strict mode rejects unknown keys;
// a partial example is checked only on the keys it gives) and reports the result.
package io.ralraro.core.examples.module

import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import java.io.File
import java.io.FileNotFoundException

class ExampleValidationModule(val strictMode: Boolean, val ralraroConfig: RalraroConfig) {
    class ExampleValidationReport(val exampleFile: File, val exampleValidationResult: Result)

    fun validateExample(spec: File, example: File): ExampleValidationReport {
        if (!example.exists()) throw FileNotFoundException("Example file ${example.path} not found")
        return ExampleValidationReport(example, resultOf(ExampleChecker.check(SpecModel.load(spec), readExampleTree(example), strictMode)))
    }

    companion object {
        /** One Failure per detail, its breadcrumb the dotted path inside the example (indices as [i]). */
        internal fun resultOf(details: List<MatchFailureDetails>): Result {
            val failures = details.map { d ->
                val crumb = d.breadCrumbs.joinToString(".").replace(Regex("\\.(\\d+)(?=\\.|$)"), "[$1]")
                Result.Failure(message = d.errorMessages.joinToString("\n"), breadCrumb = crumb, isPartial = d.isPartial)
            }
            return if (failures.isEmpty()) Result.Success() else Result.Failure(causes = failures, isPartial = failures.all { it.isPartial })
        }
    }
}
