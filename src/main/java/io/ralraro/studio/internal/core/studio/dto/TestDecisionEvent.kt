/*
 * Holds one serializable decision event for a tested request: path, method, response code, content
 * types and rule-violation snapshots. The secondary constructor builds it from an OpenAPI
 * representation and a violation report. The body's properties have private setters, so only code
 * inside this class can change them.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.RuleViolationReport
import io.ralraro.core.RuleViolationSnapshot
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestDecisionEvent(
    val path: String,
    val method: String,
    val response: Int,
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?,
    @SerialName("_reasons") val reasons: List<RuleViolationSnapshot>,
) {
    /**
     * A default-valued property, so kotlinx.serialization omits it unless the format encodes
     * defaults.
     */
    val type: String = "DecisionEvent"
    var coverage: Int = 0
        private set
    var remark: String? = null
        private set

    /**
     * JSON key "result" holds this count, while the `result` property below is written under
     * "_result".
     */
    @SerialName("result") var exercised: Int = 0
        private set
    @SerialName("_result") var result: String? = null
        private set

    /**
     * `reasons` comes from `toSnapShots()` on the report.
     */
    constructor(
        representation: DataRepresentation.OpenApiDataRepresentation,
        ruleViolationReport: RuleViolationReport,
    ) : this(
        representation.path,
        representation.method,
        representation.response.toInt(),
        representation.requestContentType,
        representation.responseContentType,
        ruleViolationReport.toSnapShots()
    )
}
