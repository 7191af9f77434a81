/*
 * Holds one serializable mock server event, where only port, soapAction and matches have no
 * defaults.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property exercised is written under the JSON key result, while the property result goes
 * under _result.
 */
@Serializable
data class SoapMockServerEvent(
    val type: String = "MockServerEvent",
    val coverage: Int = 100,
    val port: String,
    val soapAction: String,
    val remark: String = "Covered",
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result: String = "success",
    @SerialName("_matches") val matches: Boolean
)
