/*
 * A serializable record of one async mock server event on a channel, which by default is covered,
 * exercised once and successful.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In JSON the names cross over: exercised is written under "result", and result under "_result".
 */
@Serializable
data class AsyncMockServerEvent(
    val type: String = "MockServerEvent",
    val coverage: Int = 100,
    val operation: String,
    val channel: String,
    val action: String,
    val remark: String = "Covered",
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String = "success"
)
