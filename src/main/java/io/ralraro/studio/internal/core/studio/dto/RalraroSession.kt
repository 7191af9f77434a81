/*
 * Serializable session holder whose id defaults to a new random UUID string when none is supplied.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class RalraroSession(val id: String = UUID.randomUUID().toString())
