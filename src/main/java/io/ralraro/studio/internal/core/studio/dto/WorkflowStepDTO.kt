/*
 * Serializable pairing of a workflow name with a step name, both plain strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowStepDTO(val workflow: String, val step: String)
