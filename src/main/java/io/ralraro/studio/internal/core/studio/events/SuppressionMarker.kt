/*
 * Holds a path, an optional kind name, a creation time in milliseconds and a remaining count.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.Path

internal data class SuppressionMarker(
    val path: Path,
    val kindName: String?,
    val createdAtMillis: Long,
    val remaining: Int
)
