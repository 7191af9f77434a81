/*
 * Kotlinx-serializable response carrying one status string, whose values this type leaves
 * unrestricted.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesDeleteResponse(
    val status: String,
)
