/*
 * Kotlinx-serializable data class pairing one spec file string with a list of example file
 * strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesDeleteRequest(
    val specFile: String,
    val exampleFiles: List<String>,
)
