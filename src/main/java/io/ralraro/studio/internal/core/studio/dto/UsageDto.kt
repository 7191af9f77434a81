/*
 * Serializable payload of usage records plus labels, which default to empty when absent.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageDto(
    val labels: List<String> = emptyList(),
    val consumption: List<UsageRecord>
)
