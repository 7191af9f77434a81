/*
 * Serializable record of a specification string, with port and async protocol defaulting to null
 * and the in-memory broker flag to false.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConsumedSpec(
    val specification: String,
    val port: Int? = null,
    val asyncProtocol: String? = null,
    val asyncInMemoryBroker: Boolean = false
)
