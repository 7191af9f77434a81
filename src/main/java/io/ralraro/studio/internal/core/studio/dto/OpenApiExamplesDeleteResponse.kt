/*
 * Serializable result of an example-file deletion: deleted names, a string map of failures, and a
 * count.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesDeleteResponse(
    val deletedFiles: List<String>,
    val failedFiles: Map<String, String>,
    val totalDeleted: Int
)
