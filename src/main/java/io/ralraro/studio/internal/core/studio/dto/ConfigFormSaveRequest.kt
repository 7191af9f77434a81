/*
 * Carries a configuration as any JSON value, so its structure is not checked when decoded.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ConfigFormSaveRequest(
    val config: JsonElement,
)
