/*
 * Serializable event describing a workflow step, where only workflow and step lack defaults.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two keys are renamed when serialized: exercised is written as result, and result as _result.
 */
@Serializable
data class ArazzoMockServerEvent(
    val type: String = "ArazzoMockServerEvent",
    val coverage: Int = 100,
    val workflow: String,
    val step: String,
    val remark: String = "Covered",
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String = "success"
)
