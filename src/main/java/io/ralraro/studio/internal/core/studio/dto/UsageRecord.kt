/*
 * Serializable entry pairing a feature string with its integer used value.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecord(
    val feature: String,
    val used: Int
)
