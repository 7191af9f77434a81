/*
 * Bundles the spec file, the example file and the example content, all plain strings, for kotlinx
 * serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesUpdateRequest(
    val specFile: String,
    val exampleFile: String,
    val exampleContent: String
)
