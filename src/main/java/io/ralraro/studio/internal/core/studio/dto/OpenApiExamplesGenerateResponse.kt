/*
 * Serializable reply that carries the generated examples as one list.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesGenerateResponse(
    val examples: List<OpenApiGeneratedExample>
)
