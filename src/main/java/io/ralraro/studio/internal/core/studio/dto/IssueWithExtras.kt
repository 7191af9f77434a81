/*
 * Pairs an Issue with chips; the custom serializer writes both into one flat JSON object.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Issue
import kotlinx.serialization.Serializable

@Serializable(with = IssueWithExtrasSerializer::class)
data class IssueWithExtras(
    val issue: Issue,
    val chips: List<IssueChip> = emptyList(),
)
