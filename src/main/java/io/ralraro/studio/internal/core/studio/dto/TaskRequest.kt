/*
 * Holds one id string that kotlinx.serialization can encode and decode.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskRequest(val id: String)
