package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import kotlinx.serialization.Serializable

/**
 * A SOAP operation: the port (endpoint path) and its SOAPAction. A data class, since callers
 * compare operations by value.
 */
@Serializable
data class SoapOperationDTO(val port: String, val soapAction: String) {
    companion object {
        /** Null for scenarios without a SOAP action; the action is normalised as in SoapEventPublisher. */
        fun from(scenario: Scenario): SoapOperationDTO? {
            // For example, a quoted "/GetOrder" with spaces around it becomes GetOrder. An action
            // that is blank after this returns null.
            val action = scenario.soapActionUnescaped?.trim()?.removeSurrounding("\"")?.removePrefix("/")
                ?.takeIf { it.isNotBlank() } ?: return null
            // The port is the scenario path after convertPathParameterStyle, not the raw path.
            return SoapOperationDTO(convertPathParameterStyle(scenario.path), action)
        }
    }
}
