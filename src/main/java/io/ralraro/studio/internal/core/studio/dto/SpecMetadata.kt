/*
 * Serializable generic container pairing an endpoint list of any element type with one base URL.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecMetadata<T>(
    val endpoints: List<T>,
    val baseURL: String
)
