/*
 * Request naming one spec file and a list of example files.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized field names, so renaming changes the format.
 */
@Serializable
data class AsyncExamplesValidateRequest(
    val specFile: String,
    val exampleFiles: List<String>,
)
