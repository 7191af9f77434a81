/*
 * Serializable endpoint row, built three ways: from a coverage Endpoint, from a Scenario with an
 * exclusion flag, or from an API.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.test.API
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The hiddenResult and responseContentType fields serialize under the "_result" and
 * "_responseContentType" keys.
 */
@Serializable
data class EndpointDTO(
    val path: String,
    val method: String,
    val response: Int,
    val remark: String? = null,
    val result: Int? = null,
    @SerialName("_result") val hiddenResult: String? = null,
    val requestContentType: String? = null,
    @SerialName("_responseContentType") val responseContentType: String? = null,
) {
    /**
     * remark, result and hiddenResult stay null here.
     */
    constructor(endpoint: Endpoint): this(
        endpoint.path,
        endpoint.method,
        endpoint.responseStatus,
        requestContentType = endpoint.requestContentType,
        responseContentType = endpoint.responseContentType,
    )

    /**
     * Excluded scenarios get remark "Excluded", result 1 and hiddenResult "excluded"; otherwise
     * all three are null. The path is passed through convertPathParameterStyle first.
     */
    constructor(scenario: Scenario, isExcluded: Boolean): this(
        convertPathParameterStyle(scenario.path),
        scenario.method,
        scenario.status,
        if (isExcluded) "Excluded" else null,
        if (isExcluded) 1 else null,
        if (isExcluded) "excluded" else null,
        requestContentType = scenario.requestContentType,
        responseContentType = scenario.responseContentType
    )

    /**
     * Response is fixed at 0, and both content types stay null.
     */
    constructor(api: API): this(api.path, api.method, 0)
}
