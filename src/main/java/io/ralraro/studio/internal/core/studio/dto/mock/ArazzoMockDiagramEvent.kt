/*
 * Serializable named event whose type field defaults to its own class name.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class ArazzoMockDiagramEvent(
    val type: String = "ArazzoMockDiagramEvent",
    val name: String
)
