/*
 * Holds one mock-server event as a kotlinx-serializable record, with defaults for type, coverage,
 * remark and outcome.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys differ from property names: exercised is written as "result", while result is written
 * as "_result".
 */
@Serializable
internal data class MockServerEvent(
    val type: String = "MockServerEvent",
    val coverage: Int = 100,
    val path: String,
    val method: String,
    val response: Int,
    val remark: String = "Covered",
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result") val result: String = "success",
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?,
    @SerialName("_matches") val matches: Boolean
)
