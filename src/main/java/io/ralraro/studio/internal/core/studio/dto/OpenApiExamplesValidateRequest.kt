/*
 * Kotlinx-serializable request pairing a spec file and an example file, both plain strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesValidateRequest(
    val specFile: String,
    val exampleFile: String,
)
