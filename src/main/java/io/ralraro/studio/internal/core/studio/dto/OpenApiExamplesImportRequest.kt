/*
 * Serializable request body holding one string field, specFile, for an examples import.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesImportRequest(
    val specFile: String
)
