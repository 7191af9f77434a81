/*
 * Turns per-spec-file example validation results into one serializable error event, or into
 * nothing when no result failed; the type field defaults to a fixed tag naming the event.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Result
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class PrerequisiteErrorEvent(
    val type: String = "PrerequisiteErrorEvent",
    val title: String,
    val details: String
) {
    companion object {
        fun fromTestExampleErrors(resultsBySpecFile: Map<String, Result>): PrerequisiteErrorEvent? {
            // Keeps only Failure results, so any other Result subtype counts as passing.
            val failuresBySpecFile =
                resultsBySpecFile.filterValues { result ->
                    result is Result.Failure
                }

            // An empty input map also lands here, so it yields no event.
            if (failuresBySpecFile.isEmpty()) {
                return null
            }

            val details = buildString {
                failuresBySpecFile.forEach { (specFile, failure) ->
                    append("Invalid examples found for $specFile").append('\n')
                    append(failure.reportString()).append('\n')
                }
            }

            // The title lists only file names, one per line, while details keep the full paths;
            // for example, specs/a.yaml and specs/b.yaml give a.yaml and b.yaml.
            return PrerequisiteErrorEvent(
                title = "Invalid examples found for ${failuresBySpecFile.keys.joinToString("\n") { File(it).name }}",
                details = details
            )
        }
    }
}
