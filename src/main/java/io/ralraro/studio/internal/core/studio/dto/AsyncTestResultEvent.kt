/*
 * Serializable record of one asynchronous test outcome; its type field defaults to the class name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AsyncTestResultEvent(
    val type: String = "AsyncTestResultEvent",
    val coverage: Int,
    val operation: String,
    val channel: String,
    val action: String,
    val remark: String,
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result: String,
    @SerialName("_operationIndex") val operationIndex: Int,
)
