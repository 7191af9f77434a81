/*
 * Holds one content string that kotlinx.serialization converts to and from a serialized form.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesContentResponse(
    val content: String
)
