package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Result of a Ralraro export. */
@Serializable
data class ExportRalraroResponse(
    val version: Int,
    val relativePath: String
)
