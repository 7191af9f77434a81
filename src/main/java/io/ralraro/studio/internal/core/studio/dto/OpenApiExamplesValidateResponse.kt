/*
 * Serializable validation result for absPath; defaults mean no error message, no issues and no
 * partial failure.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesValidateResponse(
    val absPath: String,
    val errorMessage: String? = null,
    val errorList: List<OpenApiExampleValidationIssue> = emptyList(),
    val isPartialFailure: Boolean = false
)
