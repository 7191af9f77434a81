/*
 * Serializable pair of strings that names a workflow and a step.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowTestDataRequest(
    val workflow: String,
    val step: String,
)
