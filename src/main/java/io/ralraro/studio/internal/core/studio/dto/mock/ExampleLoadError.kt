/*
 * A serializable pairing of a stub file with the error message from loading it.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class ExampleLoadError(
    val stubFile: String,
    val errorMessage: String
)
