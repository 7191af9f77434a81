/*
 * Reports a save result; location and format default to null, so decoded JSON may leave them out.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigFormSaveResponse(
    val saved: Boolean,
    val location: String? = null,
    val format: String? = null,
)
