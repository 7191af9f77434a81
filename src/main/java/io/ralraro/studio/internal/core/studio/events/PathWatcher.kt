/*
 * Declares a closeable contract for watching paths for chosen event kinds, polling each path's
 * recorded events, checking whether a path is watched, and unwatching it.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.Path
import java.nio.file.WatchEvent

interface PathWatcher : AutoCloseable {
    fun watch(path: Path, vararg kinds: WatchEvent.Kind<*>)
    fun getWatchedPath(): Path?
    fun pollEvents(path: Path): List<WatchRecord>
    fun isWatching(path: Path): Boolean
    fun unwatch(path: Path)
}
