/*
 * Serializable record of a spec's path and name, whose type falls back to SpecType.OPENAPI's value
 * when not supplied or absent from decoded input.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.spec.SpecType
import kotlinx.serialization.Serializable

@Serializable
internal data class Specification(
    val path: String,
    val name: String,
    val type: String = SpecType.OPENAPI.value
)
