/*
 * Serializable request naming a spec file's operation, its response status, optional content types
 * and an example file.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesFixRequest(
    val specFile: String,
    val method: String,
    val path: String,
    val responseStatusCode: Int,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val exampleFile: String,
)
