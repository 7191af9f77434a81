package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Asks to add the observed response of one drill-down entry (its identifier carries the observed
 * status and content type) to the spec file.
 */
@Serializable
data class OpenApiSpecEnrichRequest(val specFile: String, val identifier: DataRepresentation.OpenApiDataRepresentation)

@Serializable
data class OpenApiSpecEnrichResponse(val path: String)
