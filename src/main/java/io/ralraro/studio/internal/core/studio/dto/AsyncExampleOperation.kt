/*
 * Serializable record for one entry in AsyncExampleItem's operations list, held as three plain
 * strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleOperation(
    val direction: String,
    val topic: String,
    val operationName: String
)
