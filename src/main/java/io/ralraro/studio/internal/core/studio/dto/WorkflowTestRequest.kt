/*
 * Serializable request that holds a path string and a string-to-string map of servers.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowTestRequest(
    val path: String,
    val servers: Map<String, String>,
)
