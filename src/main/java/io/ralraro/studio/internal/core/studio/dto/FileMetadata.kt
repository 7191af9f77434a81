/*
 * Records a file's modification time and byte size as a serializable value, built through from.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class FileMetadata(
    val lastModified: Long,
    val size: Long
) {
    companion object {
        fun from(file: File): FileMetadata? {
            // Resolving first makes symlinks and relative paths report their target's data;
            // directories and missing paths yield null.
            val canonicalFile = file.canonicalFile
            if (!canonicalFile.exists() || !canonicalFile.isFile)
                return null

            return FileMetadata(
                lastModified = canonicalFile.lastModified(),
                size = canonicalFile.length(),
            )
        }
    }
}
