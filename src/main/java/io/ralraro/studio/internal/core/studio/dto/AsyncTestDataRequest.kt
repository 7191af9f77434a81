/*
 * Serializable request naming an operation, channel and action; count defaults to 0 and isExcluded
 * to false.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncTestDataRequest(
    val operation: String,
    val channel: String,
    val action: String,
    val count: Int? = 0,
    val isExcluded: Boolean? = false,
)
