/*
 * Response wrapping a list of AsyncExampleValidationResult entries in one serializable object.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesValidateResponse(
    val results: List<AsyncExampleValidationResult>,
)
