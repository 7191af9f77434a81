/*
 * Serializable wrapper for a single status string, required because it has no default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class Status(
    val status: String
)
