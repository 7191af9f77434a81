package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * One validation problem of an example: where it is (a JSON path into the example file), what it
 * is, and its severity name (ERROR or WARNING).
 */
@Serializable
data class OpenApiExampleValidationIssue(
    val jsonPath: String,
    val description: String,
    val severity: String,
)
