/*
 * Serializable outcome of validating one named example file, with a status string, its issues
 * (empty by default) and an optional message (null by default).
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleValidationResult(
    val name: String,
    val filePath: String,
    val status: String,
    val errors: List<AsyncExampleValidationIssue> = emptyList(),
    val message: String? = null
)
