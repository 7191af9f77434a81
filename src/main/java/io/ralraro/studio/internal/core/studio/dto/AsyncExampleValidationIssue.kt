/*
 * Serializable record of one validation finding: its path, message text and severity string.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleValidationIssue(
    val path: String,
    val message: String,
    val severity: String
)
