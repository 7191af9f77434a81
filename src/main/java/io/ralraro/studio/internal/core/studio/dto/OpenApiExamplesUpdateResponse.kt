/*
 * Kotlinx-serializable response holding a single status string and no other fields.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesUpdateResponse(
    val status: String,
)
