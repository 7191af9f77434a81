/*
 * Serializable wrapper that carries a single string of example content in a response.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleContentResponse(val content: String)
