/*
 * Records one API operation (method, path, status, request and response content types) as
 * serializable data, built from either a coverage Endpoint or a Scenario.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized, the response content type uses the key _responseContentType, while the other
 * properties keep their own names.
 */
@Serializable
data class ApiDTO(
    val method: String,
    val path: String,
    val staus: Int,
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?
) {
    constructor(endpoint: Endpoint) : this(
        method = endpoint.method,
        path = endpoint.path,
        staus = endpoint.responseStatus,
        requestContentType = endpoint.requestContentType,
        responseContentType = endpoint.responseContentType
    )

    /**
     * Unlike the Endpoint constructor, the path goes through convertPathParameterStyle instead of
     * being copied as is.
     */
    constructor(scenario: Scenario) : this(
        method = scenario.method,
        path = scenario.path.convertPathParameterStyle(),
        staus = scenario.status,
        requestContentType = scenario.requestContentType,
        responseContentType = scenario.responseContentType
    )
}
