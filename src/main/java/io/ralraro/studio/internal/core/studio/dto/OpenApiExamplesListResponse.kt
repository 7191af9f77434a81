/*
 * Serializable response pairing a list of OpenApiExampleRow values with one isInSync flag.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesListResponse(
    val rows: List<OpenApiExampleRow>,
    val isInSync: Boolean
)
