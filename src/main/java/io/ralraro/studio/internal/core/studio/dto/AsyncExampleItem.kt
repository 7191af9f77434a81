/*
 * Serializable data record that groups one async example file's paths with its operations and
 * source strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleItem(
    val name: String,
    val filePath: String,
    val relativePath: String,
    val operations: List<AsyncExampleOperation>,
    val sources: List<String>
)
