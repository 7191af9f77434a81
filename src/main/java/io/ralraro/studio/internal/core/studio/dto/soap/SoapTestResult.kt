/*
 * Holds one SOAP test outcome as a serializable event record with its port, SOAP action, coverage,
 * remark, match flag and operation qualifiers.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.studio.internal.core.studio.dto.CtrfOperationQualifiersListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys differ from property names: exercised is written as "result", result as "_result".
 * Under kotlinx.serialization defaults, type and exercised are left out of the output unless the
 * format is set to encode default values.
 */
@Serializable
data class SoapTestResult(
    val type: String = "TestResultEvent",
    val coverage: Int,
    val port: String,
    val soapAction: String,
    val remark: String,
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String,
    @SerialName("_matches")
    val matches: Boolean,
    @SerialName("__operationQualifiers")
    @Serializable(with = CtrfOperationQualifiersListSerializer::class)
    val operationQualifiers: List<CtrfOperationQualifiers>,
)
