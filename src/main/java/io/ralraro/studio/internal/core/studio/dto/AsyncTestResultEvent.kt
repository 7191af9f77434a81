package io.ralraro.studio.internal.core.studio.dto

/**
 * Property names differ from JSON keys: exercised serializes as "result" and result as "_result",
 * so renaming either breaks consumers.
 */
@kotlinx.serialization.Serializable
data class AsyncTestResultEvent(
    val type: String = "AsyncTestResultEvent",
    val coverage: Int,
    val operation: String,
    val channel: String,
    val action: String,
    val remark: String,
    @kotlinx.serialization.SerialName("result") val exercised: Int = 1,
    @kotlinx.serialization.SerialName("_result") val result: String,
    @kotlinx.serialization.SerialName("_operationIndex") val operationIndex: Int,
)
