/*
 * Serializable record of one file-watch event, carrying the changed file's tree node, the watch
 * kind's name as a string, and optional file metadata.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.spec.relativePathFrom
import java.io.File
import java.io.IOException
import java.nio.file.WatchEvent
import kotlinx.serialization.Serializable

@Serializable
data class WatcherEvent(
    val node: TreeNode,
    val eventKind: String,
    val metadata: FileMetadata? = null,
) {
    /**
     * Builds the event directly from a watched file, with the node's path taken relative to
     * baseDir; it is declared to throw IOException.
     */
    @Throws(IOException::class)
    constructor(file: File, eventKind: WatchEvent.Kind<*>, baseDir: File) : this(
        TreeNode(file, file.relativePathFrom(baseDir)),
        eventKind.name(),
        FileMetadata.from(file)
    )
}
