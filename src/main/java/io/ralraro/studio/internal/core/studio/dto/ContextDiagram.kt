/*
 * Serializable value pairing a diagram's name with its content string; it has no logic of its own.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
public data class ContextDiagram(val name: String, val data: String)
