/*
 * Serializable record pairing a type tag with lists of missing and excluded SOAP operation
 * records.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import kotlinx.serialization.Serializable

@Serializable
data class SoapActuatorEndpoint(
    val type: String = "ActuatorEndpointsEvent",
    val missing: List<SoapOperationDTO>,
    val excluded: List<SoapOperationDTO>
)
