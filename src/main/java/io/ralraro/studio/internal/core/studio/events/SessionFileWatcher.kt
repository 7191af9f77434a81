/*
 * Watches a session's directory tree through a PathWatcher backend and publishes each file change
 * that is not excluded or suppressed as a JSON WATCHER event for the session, after handing it to
 * registered listeners. Watch requests are reference-counted per canonical file. A file is watched
 * by registering its parent directory. A directory that does not exist yet becomes a pending watch
 * on its nearest existing ancestor and moves down one level as each missing directory is created.
 * One coroutine loop, started at construction, pulls events from the backend, extends watching to
 * new subdirectories, and skips events matched by suppression markers that recordEvent leaves
 * within the debounce window.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * rootPath is watched at construction. excludedFiles defaults to the kafka-logs directory under
 * it. debounceMillis is how long a suppression marker stays valid.
 */
class SessionFileWatcher(
    private val eventPublisher: EventPublisher,
    private val sessionId: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    rootPath: String,
    excludedFiles: List<File> = listOf(File(rootPath, "kafka-logs")),
    private val debounceMillis: Long = 10000L,
    private val backend: PathWatcher = FileWatcher(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : AutoCloseable {

    /**
     * Canonical, so it can be compared with canonical paths elsewhere and serves as the base
     * passed into every WatcherEvent.
     */
    private val rootDir: File = File(rootPath).canonicalFile
    /**
     * Canonicalised once, because isExcluded matches every path beneath these prefixes, so
     * excluding a directory hides its whole subtree.
     */
    private val excludedPaths: Set<Path> = excludedFiles.map { it.canonicalFile.toPath() }.toSet()
    /**
     * Holds canonical files and directories currently watched. A false result from add() is what
     * stops a second registration.
     */
    private val watchedDirs: MutableSet<File> = ConcurrentHashMap.newKeySet()
    /**
     * Counts watch requests per canonical file. Only the first reference registers anything, and
     * unwatch only tears down once the count is released.
     */
    private val refCounts = ConcurrentHashMap<File, Int>()
    /**
     * Directory paths handed to backend.watch. Two files in the same parent share one registration
     * through this set.
     */
    private val registeredPaths: MutableSet<Path> = ConcurrentHashMap.newKeySet()
    /**
     * Keyed by the missing target directory. Each value names the existing ancestor being watched
     * and the next child name expected under it.
     */
    private val pendingDirectories = ConcurrentHashMap<Path, PendingWatch>()
    /**
     * Markers keep insertion order, and lookups take the first match, so re-added markers move to
     * the end.
     */
    private val recentEvents = CopyOnWriteArrayList<SuppressionMarker>()
    private val listeners = CopyOnWriteArrayList<(File, WatchEvent.Kind<*>) -> Unit>()

    init {
        // The loop is launched before the root is watched. The root gets a reference like any
        // other directory, so unwatch(rootDir) can release it.
        scope.launch { processEvents() }
        watchDirectory(rootDir)
    }

    fun watchFiles(files: List<File>) {
        files.forEach { file ->
            if (isExcluded(file)) return@forEach
            // Excluded files skip these checks entirely. A failure throws midway and leaves
            // earlier files in the list already watched.
            require(file.isFile) { "File must be a file, not a directory: ${file.canonicalPath}" }
            require(file.exists()) { "File does not exist: ${file.canonicalPath}" }

            val canonical = file.canonicalFile
            // The file itself goes into watchedDirs, but its parent directory is what gets
            // registered, once per parent.
            val shouldWatch = incrementRef(canonical)
            if (shouldWatch && watchedDirs.add(canonical)) {
                registerPath(canonical.parentFile.toPath())
            }
        }
    }

    fun watchDirectory(file: File) {
        if (isExcluded(file)) return
        val canonical = file.canonicalFile
        if (!canonical.exists()) {
            // Not there yet: watch the nearest existing ancestor until it appears
            incrementRef(canonical)
            watchPendingAncestor(canonical)
            return
        }

        // Checked before incrementRef, so passing a plain file throws without leaving a reference
        // behind.
        require(canonical.isDirectory) { "Directory must be a directory, not a file: ${canonical.canonicalPath}" }
        val shouldWatch = incrementRef(canonical)
        if (shouldWatch && watchedDirs.add(canonical)) {
            registerPath(canonical.toPath())
        }
    }

    private fun registerPath(path: Path) {
        // The path is claimed before calling the backend so a second caller returns early. On
        // failure the claim is dropped so a later call can retry, and the error still propagates.
        if (!registeredPaths.add(path)) return
        try {
            backend.watch(
                path,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE
            )
        } catch (error: Throwable) {
            registeredPaths.remove(path)
            throw error
        }
    }

    /**
     * Used by the event loop for directories it discovers. It takes no reference, and registration
     * errors are swallowed with watchedDirs rolled back so the loop keeps running.
     */
    private fun watchNewDirectory(file: File) {
        if (isExcluded(file)) return
        val canonical = file.canonicalFile
        if (!canonical.exists() || !canonical.isDirectory) return
        if (!watchedDirs.add(canonical)) return
        try {
            registerPath(canonical.toPath())
        } catch (error: Throwable) {
            watchedDirs.remove(canonical)
        }
    }

    private fun watchPendingAncestor(file: File) {
        if (isExcluded(file)) return
        val target = file.canonicalFile.toPath()
        val existing = target.toFile().takeIf { it.exists() }
        // The target may have appeared meanwhile. It is registered only if something still
        // references it, and any pending entry is dropped.
        if (existing != null) {
            require(existing.isDirectory) { "Directory must be a directory, not a file: ${existing.canonicalPath}" }
            if (refCounts.containsKey(existing.canonicalFile) && watchedDirs.add(existing.canonicalFile)) {
                registerPath(target)
            }
            pendingDirectories.remove(target)
            return
        }

        // Walks up the parent chain to the first directory that exists. Example: target /a/b/c
        // with only /a present gives ancestor /a, relative path b/c and nextName "b". If nothing
        // exists, no pending entry is made.
        val ancestor = generateSequence(target.toFile()) { it.parent?.let(::File) }
            .firstOrNull { it.exists() }
            ?.canonicalFile
            ?.toPath() ?: return

        val relative = ancestor.relativize(target)
        if (relative.nameCount == 0) return
        val nextName = relative.getName(0).toString()

        // The ancestor is registered with the backend but not added to watchedDirs.
        registerPath(ancestor)
        pendingDirectories[target] = PendingWatch(target, ancestor, nextName)
    }

    fun handleChildCreated(parent: Path, name: String) {
        // Called from the loop on ENTRY_CREATE, with the event's directory and the new entry's
        // name. It matches on exactly that directory and name.
        val matches = pendingDirectories.values.filter { it.watching == parent && it.nextName == name }
        if (matches.isEmpty()) return

        val candidate = parent.resolve(name).toFile().canonicalFile
        // If the new entry is not a directory, the pending entries stay in place for a later
        // creation.
        if (!candidate.isDirectory) return

        matches.forEach { pending ->
            pendingDirectories.remove(pending.target)
            if (candidate.toPath() == pending.target) {
                if (refCounts.containsKey(candidate) && watchedDirs.add(candidate)) {
                    registerPath(pending.target)
                }
            } else {
                // Only an intermediate directory appeared; move the pending watch one level down
                watchPendingAncestor(pending.target.toFile())
            }
        }
    }

    fun unwatch(file: File) {
        val canonical = file.canonicalFile
        // Both RELEASED and NO_REF_COUNT continue to tear down; only RETAINED stops here.
        val retentionState = releaseRef(canonical)
        if (retentionState == RetentionState.RETAINED) return

        val targetPath = canonical.toPath()
        watchedDirs.remove(canonical)
        // Drops pending entries aimed at this path or anything below it, and any that are watching
        // it.
        pendingDirectories.entries.removeIf { (_, pending) ->
            pending.target == targetPath || pending.watching == targetPath || pending.target.startsWith(targetPath)
        }
        recentEvents.removeAll { it.path == targetPath }

        // Only an existing directory is unregistered from the backend. A watched file's parent
        // registration stays.
        if (canonical.isDirectory) {
            recentEvents.removeAll { it.path.startsWith(targetPath) }
            if (registeredPaths.remove(targetPath)) {
                backend.unwatch(targetPath)
            }
        }
    }

    fun addListener(function: (File, WatchEvent.Kind<*>) -> Unit) {
        // Listeners run on the event loop before suppression is checked, so they also see events
        // that are not published.
        listeners.add(function)
    }

    // Marks upcoming watcher events for this file as self-caused so they are not published
    @Synchronized
    fun recordEvent(file: File, kind: WatchEvent.Kind<*>? = null, count: Int = 1) {
        // A null kind makes a marker match any kind. Calling again for the same path and kind sums
        // the counts and refreshes the time. For example, recordEvent(f, MODIFY, 2) then
        // recordEvent(f, MODIFY) leaves one marker with remaining 3.
        val target = file.canonicalFile.toPath()
        val createdAt = System.currentTimeMillis()
        val kindName = kind?.name()
        val existing = recentEvents.firstOrNull { it.path == target && it.kindName == kindName }
        if (existing == null) {
            recentEvents.add(SuppressionMarker(target, kindName, createdAt, count))
        } else {
            recentEvents.remove(existing)
            recentEvents.add(existing.copy(createdAtMillis = createdAt, remaining = existing.remaining + count))
        }
        pruneEvents(createdAt)
    }

    private fun pruneEvents(now: Long = System.currentTimeMillis()) {
        recentEvents.removeAll { isExpired(now, it) }
    }

    private fun isExpired(now: Long, event: SuppressionMarker): Boolean {
        val age = now - event.createdAtMillis
        // The comparison is strict, so a marker exactly debounceMillis old is still valid.
        return age > debounceMillis
    }

    /**
     * Synchronized together with recordEvent, so one marker is never updated and consumed at the
     * same time.
     */
    @Synchronized
    private fun consumeDuplicate(file: File, kind: WatchEvent.Kind<*>): Boolean {
        val now = System.currentTimeMillis()
        val target = file.canonicalFile.toPath()
        // A marker of the event's kind is taken first, else the first marker for the path.
        val existing = recentEvents.firstOrNull { it.path == target && it.kindName == kind.name() }
            ?: recentEvents.firstOrNull { it.path == target } ?: return false
        
        // An expired marker is removed and the event is published. Other markers for the path
        // remain.
        if (now - existing.createdAtMillis > debounceMillis) {
            recentEvents.remove(existing)
            return false
        }

        // When the fallback marker has a different, non-null kind, the event is published and the
        // marker is kept.
        val kindMatches = existing.kindName == null || existing.kindName == kind.name()
        if (!kindMatches) {
            return false
        }

        recentEvents.remove(existing)
        if (existing.remaining <= 1) {
            return true
        }

        // The decrement is done by removing and re-adding the marker. For example, remaining 2
        // suppresses this event and leaves 1, and the next match removes it.
        recentEvents.add(existing.copy(remaining = existing.remaining - 1))
        return true
    }

    // True when this is the first reference to the file
    private fun incrementRef(file: File): Boolean {
        // merge yields the new count, so a first insertion returns 1.
        val updated = refCounts.merge(file, 1) { current, delta -> current + delta } ?: 1
        return updated == 1
    }

    /**
     * A compare-and-set loop: remove and replace succeed only if the count is unchanged, otherwise
     * it retries. A count of 1 is removed (RELEASED), 3 becomes 2 (RETAINED), and an absent entry
     * gives NO_REF_COUNT.
     */
    private fun releaseRef(file: File): RetentionState {
        while (true) {
            val current = refCounts[file] ?: return RetentionState.NO_REF_COUNT
            if (current <= 1) {
                val removed = refCounts.remove(file, current)
                if (removed) return RetentionState.RELEASED
            } else {
                val updated = refCounts.replace(file, current, current - 1)
                if (updated) return RetentionState.RETAINED
            }
        }
    }

    fun isRegistered(path: Path): Boolean = registeredPaths.contains(path)

    fun isWatched(file: File): Boolean = watchedDirs.contains(file.canonicalFile)

    fun hasPending(path: Path): Boolean = pendingDirectories.containsKey(path)

    fun getRefCount(file: File): Int? = refCounts[file.canonicalFile]

    /**
     * Encodes a WatcherEvent relative to rootDir and emits it under source "WATCHER" as
     * EventType.DATA.
     */
    private suspend fun publishEvent(file: File, kind: WatchEvent.Kind<*>) =
        eventPublisher.emit(sessionId, StudioEvent("WATCHER", EventType.DATA, Json.encodeToString(
            WatcherEvent.serializer(),
            WatcherEvent(file, kind, rootDir))
        ))

    private suspend fun processEvents() {
        try {
            while (true) {
                // The backend call runs on the injected dispatcher. A null result simply polls
                // again.
                val dir = withContext(dispatcher) { backend.getWatchedPath() } ?: continue
                val events = backend.pollEvents(dir)

                // Events from an excluded directory are discarded unread.
                if (isExcluded(dir.toFile())) {
                    backend.isWatching(dir)
                    continue
                }

                for (event in events) {
                    val file = event.file
                    val kind = event.kind
                    if (isExcluded(file)) continue

                    // Pending watches advance before listeners and publishing see the event.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        handleChildCreated(dir, file.name)
                    }

                    if (file.isDirectory && !watchedDirs.contains(file)) {
                        // Only directories that show up in events get watched. Existing contents
                        // are not walked.
                        watchNewDirectory(file)
                    }

                    for (listener in listeners) {
                        // A failing listener is logged and does not stop the other listeners or
                        // publishing.
                        runCatching { listener(file, kind) }
                            .onFailure { e -> logger.debug(e) }
                    }

                    if (!consumeDuplicate(file, kind)) {
                        publishEvent(file, kind)
                    }
                }

                // Directory is no longer watchable (e.g. deleted): drop it and report the deletion
                if (!backend.isWatching(dir)) {
                    val dirFile = dir.toFile().canonicalFile
                    watchedDirs.remove(dirFile)
                    if (registeredPaths.remove(dir)) {
                        // Launched separately. registeredPaths.remove succeeds once, so the
                        // deletion is reported once.
                        scope.launch { publishEvent(dir.toFile(), StandardWatchEventKinds.ENTRY_DELETE) }
                    }
                }
            }
        } catch (e: ClosedWatchServiceException) {
            // A closed watch service ends the loop quietly instead of restarting it.
            return
        } catch (e: Exception) {
            // The loop starts again so that later changes are still published; a cancelled scope
            // starts nothing.
            logger.debug(e)
            scope.launch { processEvents() }
        }
    }

    private fun isExcluded(file: File): Boolean {
        val canonicalPath = file.canonicalFile.toPath()
        return excludedPaths.any { canonicalPath.startsWith(it) }
    }

    override fun close() {
        // Cancels the scope itself, which may be one passed in by the caller. This also stops
        // pending publish coroutines and any restart of the loop.
        scope.cancel()
        backend.close()
    }
}
