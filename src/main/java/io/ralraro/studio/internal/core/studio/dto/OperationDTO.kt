/*
 * Holds one operation's path, HTTP method, spec file location and optional metadata as plain
 * values that kotlinx.serialization can encode.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.OperationMetadata
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class OperationDTO(
    val path: String,
    val method: String,
    val openApiFile: String,
    val metadata: SerializeAbleMetadata? = null
) {
    /**
     * Stores the File as its canonical path and wraps any metadata, while null metadata stays
     * null.
     */
    constructor(
        path: String,
        method: String,
        openApiFile: File,
        metadata: OperationMetadata? = null
    ) : this(
        path = path,
        method = method,
        openApiFile = openApiFile.canonicalPath,
        metadata = metadata?.let { SerializeAbleMetadata(it) }
    )
}
