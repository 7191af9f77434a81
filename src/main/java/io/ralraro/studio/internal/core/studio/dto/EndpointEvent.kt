/*
 * Serializable event carrying a list of endpoints and a list of excluded endpoints, with a type
 * field that defaults to "EndpointEvent".
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class EndpointEvent(
    val type: String = "EndpointEvent",
    val endpoints: List<EndpointDTO>,
    val excluded: List<EndpointDTO>,
)
