package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Test result event for Studio.
 * Several properties are serialized under different names, e.g. [exercised] as "result"
 * and [result] as "_result".
 */
@Serializable
data class TestResultEvent(
    val type: String = "TestResultEvent",
    val coverage: Int,
    val path: String,
    val method: String,
    val response: Int,
    val remark: String,
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result: String,
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?,
    @SerialName("_matches") val matches: Boolean,
    @SerialName("__operationQualifiers") @Serializable(with = CtrfOperationQualifiersListSerializer::class) val operationQualifiers: List<CtrfOperationQualifiers>
)
