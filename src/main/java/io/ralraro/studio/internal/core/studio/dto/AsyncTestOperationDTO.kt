/*
 * Serializable record pairing an operation with its channel and action strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncTestOperationDTO(
    val operation: String,
    val channel: String,
    val action: String
)
