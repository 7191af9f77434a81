/*
 * Serializable request that picks a spec file, operation and response status to generate examples
 * for; content types may be left null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesGenerateRequest(
    val specFile: String,
    val method: String,
    val path: String,
    val reqContentType: String? = null,
    val responseStatusCode: Int,
    val resContentType: String? = null,
    val bulkMode: Boolean = false
)
