/*
 * Serializable request with three required strings: spec file, file path and content.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesUpdateRequest(
    val specFile: String,
    val filePath: String,
    val content: String
)
