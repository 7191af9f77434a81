/*
 * Serializable record of one example file: path, created and existed flags, and a relative path
 * that is null unless given.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiGeneratedExample(
    val exampleFilePath: String,
    val created: Boolean,
    val existed: Boolean,
    val exampleFileRelativePath: String? = null
)
