/*
 * Serializable result of loading a config: provided and consumed specs, plus an optional path and
 * version numbers.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty lists or null.
 */
@Serializable
data class ConfigLoadResponse(
    val provides: List<ProvidedSpec> = emptyList(),
    val consumes: List<ConsumedSpec> = emptyList(),
    val configPath: String? = null,
    val configVersion: Int? = null,
    val latestConfigVersion: Int? = null
)
