/*
 * Serializable response holding one string field, updatedFile, returned after an examples import.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesImportResponse(
    val updatedFile: String
)
