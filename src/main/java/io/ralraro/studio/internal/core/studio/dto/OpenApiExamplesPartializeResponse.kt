/*
 * Carries only a status string, with no fixed set of values, for kotlinx serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesPartializeResponse(
    val status: String
)
