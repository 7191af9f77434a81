/*
 * Serializable reply carrying the file path of a generated Arazzo spec.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArazzoGenerationResponse(
    val specFilePath: String
)
