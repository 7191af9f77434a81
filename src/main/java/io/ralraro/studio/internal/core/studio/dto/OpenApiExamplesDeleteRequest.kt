/*
 * Pairs one specFile string with an exampleFiles list of strings, both required when deserialized
 * by kotlinx.serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesDeleteRequest(
    val specFile: String,
    val exampleFiles: List<String>
)
