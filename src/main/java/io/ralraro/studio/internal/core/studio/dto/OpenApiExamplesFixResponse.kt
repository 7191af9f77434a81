/*
 * Serializable result: the example file plus an optional error message, null by default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesFixResponse(
    val exampleFile: String,
    val errorMessage: String? = null,
)
