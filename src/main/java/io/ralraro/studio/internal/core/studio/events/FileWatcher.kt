/*
 * Registers directories with a WatchService and maps each path to its WatchKey in both directions,
 * so events can be found by path and a signalled key can be traced back to its path. A caller
 * blocks in getWatchedPath until some key is signalled, drains that path's events with pollEvents,
 * then calls isWatching. That call resets the key so it can be signalled again, and drops it from
 * both maps once it is no longer valid.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap

class FileWatcher(
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()
) : PathWatcher {
    private val keysByPath = ConcurrentHashMap<Path, WatchKey>()
    private val pathsByKey = ConcurrentHashMap<WatchKey, Path>()

    override fun watch(path: Path, vararg kinds: WatchEvent.Kind<*>) {
        // A path that is already registered is ignored, even if other kinds are asked for.
        if (keysByPath.containsKey(path)) return
        val key = path.register(watchService, *kinds)
        keysByPath[path] = key
        pathsByKey[key] = path
    }

    override fun getWatchedPath(): Path? {
        // take blocks until a key is signalled; a key no longer in the map, as after unwatch, is
        // reset and null is returned.
        val key = watchService.take()
        val watched = pathsByKey[key]
        if (watched == null) {
            key.reset()
        }
        return watched
    }

    override fun pollEvents(path: Path): List<WatchRecord> {
        val key = keysByPath[path] ?: return emptyList()
        val events = key.pollEvents()
        // An overflow event names no file: the events it stands for are lost, so it is skipped.
        return events.filter { it.kind() != StandardWatchEventKinds.OVERFLOW }.map { event ->
            val file = path.resolve(event.context() as Path).toFile().canonicalFile
            // The event's relative name is resolved against the watched directory and
            // canonicalised, e.g. a.txt under /w gives /w/a.txt.
            WatchRecord(file = file, kind = event.kind())
        }
    }

    override fun isWatching(path: Path): Boolean {
        val key = keysByPath[path] ?: return false
        // reset returns false once the key is invalid, such as after cancel or deletion of the
        // directory; the two-argument removes drop only entries that still hold this key.
        val watching = key.reset()
        if (!watching) {
            keysByPath.remove(path, key)
            pathsByKey.remove(key, path)
        }
        return watching
    }

    override fun unwatch(path: Path) {
        // Unknown paths are ignored; cancelling the key stops further events for it.
        val key = keysByPath.remove(path) ?: return
        pathsByKey.remove(key)
        key.cancel()
    }

    override fun close() {
        watchService.close()
    }
}
