/*
 * Serializable event reporting missing and excluded endpoints, tagged by a default type string.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ActuatorEndpointsEvent(
    val type: String = "ActuatorEndpointsEvent",
    val missing: List<EndpointDTO>,
    val excluded: List<EndpointDTO>,
)
