/*
 * Serializable event carrying one workflow step's test outcome, with defaults for type, coverage
 * and exercised.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On the wire, exercised encodes as result and result as _result.
 */
@Serializable
data class WorkflowTestResultEvent(
    val type: String = "TestResultEvent",
    val coverage: Int = 100,
    val workflow: String,
    val step: String,
    val remark: String,
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result: String,
)
