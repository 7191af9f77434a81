/*
 * Serializable wrapper for one string id; with no default, decoding fails if the field is absent.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SseId(
    val id: String
)
