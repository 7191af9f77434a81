/*
 * Serializable event carrying one enabled flag under a default type tag.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ActuatorEvent(
    val type: String = "ActuatorEvent",
    val enabled: Boolean,
)
