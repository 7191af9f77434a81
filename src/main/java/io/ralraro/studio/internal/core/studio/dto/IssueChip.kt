/*
 * A serializable label with a list of string items, empty by default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class IssueChip(
    val label: String,
    val items: List<String> = emptyList(),
)
