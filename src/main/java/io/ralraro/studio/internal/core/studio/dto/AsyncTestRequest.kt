/*
 * Serializable request holding a path plus exclusion, selection and snapshot lists, empty unless
 * given.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncTestRequest(
    val path: String,
    val exclusions: List<AsyncTestDataRequest> = emptyList(),
    val selections: List<AsyncTestDataRequest> = emptyList(),
    val previousTestId: String? = null,
    val snapshot: List<AsyncTestDataRequest>? = emptyList()
)
