/*
 * Serializable wrapper whose only field is a single FileMetadata value.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContentSaveResponse(
    val metadata: FileMetadata
)
