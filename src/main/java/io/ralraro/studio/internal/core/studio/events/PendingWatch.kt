/*
 * Immutable value holding a target path, a watched path and a name.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.Path

internal data class PendingWatch(
    val target: Path,
    val watching: Path,
    val nextName: String
)
