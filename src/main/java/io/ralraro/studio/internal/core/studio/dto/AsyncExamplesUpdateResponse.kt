/*
 * Response holding one status string, converted by kotlinx.serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesUpdateResponse(
    val status: String
)
