/*
 * Carries a path and a content string as a kotlinx-serializable data class.
 */
package io.ralraro.studio.internal.core.studio.dto.spec

import kotlinx.serialization.Serializable

@Serializable
data class UpdatedSpecification(val path: String, val content: String)
