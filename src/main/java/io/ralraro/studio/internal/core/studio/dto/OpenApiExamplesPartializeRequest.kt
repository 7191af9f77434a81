/*
 * Pairs a spec file name with an example file name for kotlinx serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesPartializeRequest(
    val specFile: String,
    val exampleFile: String
)
