/*
 * Serializable record pairing a type tag with lists of endpoint and excluded SOAP operation
 * records.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import kotlinx.serialization.Serializable

@Serializable
data class SoapEndpointEvent(
    val type: String = "EndpointEvent",
    val endpoints: List<SoapOperationDTO>,
    val excluded: List<SoapOperationDTO>
)
