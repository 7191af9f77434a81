/*
 * Describes a serializable SOAP test decision event holding a port, a SOAP action and
 * rule-violation snapshots, and can be built from a SOAP representation and a violation report.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.core.RuleViolationReport
import io.ralraro.core.RuleViolationSnapshot
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoapTestDecisionEvent(
    val port: String,
    val soapAction: String,
    @SerialName("_reasons") val reasons: List<RuleViolationSnapshot>,
) {
    val type: String = "DecisionEvent"

    var coverage: Int = 0
        private set

    var remark: String? = null
        private set

    /**
     * Encoded under key "result"; the property named result goes out as "_result".
     */
    @SerialName("result")
    var exercised: Int = 0
        private set

    @SerialName("_result")
    var result: String? = null
        private set

    /**
     * Takes port and soapAction from the representation; reasons come from the report's snapshots.
     */
    constructor(representation: DataRepresentation.SoapApiDataRepresentation, ruleViolationReport: RuleViolationReport): this(
        port = representation.port, soapAction = representation.soapAction, reasons = ruleViolationReport.toSnapShots()
    )
}
