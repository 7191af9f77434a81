/*
 * Watches the config file through a shared session watcher and reports which spec files changed
 * after it is edited. The init block loads a baseline map of spec entries keyed by canonical path,
 * then registers a listener that reacts only to changes of the config file itself. Each change
 * schedules a debounced reload on one daemon thread, so a burst of changes leads to a single
 * reload. The reload swaps the volatile map and emits one event per changed spec file from an IO
 * coroutine.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import java.io.File
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ConfigFileWatcher(
    basePath: String,
    private val sessionId: String,
    watcher: SessionFileWatcher,
    private val eventSink: EventPublisher,
    private val debounceMillis: Long = 500
) : AutoCloseable {

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "config-watcher-debounce").apply { isDaemon = true }
    }
    /**
     * Holds the latest scheduled reload, so a newer change can cancel it before it runs.
     */
    private val pendingReload = AtomicReference<ScheduledFuture<*>?>(null)
    private val scope = CoroutineScope(Dispatchers.IO)

    private val configFile = File(getConfigFilePath(basePath))
    private val configPath = canonicalPath(configFile)
    /**
     * Two states compare equal when their filters match; the entries themselves are not compared.
     */
    private val comparator = compareBy<WatchState> { it.filter }

    @Volatile
    private var specEntries: Map<String, WatchState> = emptyMap()

    init {
        specEntries = loadSpecEntries()

        // Falls back to basePath when the config path has no parent directory, such as a bare file
        // name.
        val parentDir = configFile.parentFile ?: File(basePath)
        watcher.watchDirectory(parentDir)
        watcher.addListener { file, kind ->
            if (!isRelevantChange(file, kind)) return@addListener
            scheduleReload()
        }
    }

    private fun isRelevantChange(file: File, kind: WatchEvent.Kind<*>): Boolean {
        if (kind != StandardWatchEventKinds.ENTRY_CREATE &&
            kind != StandardWatchEventKinds.ENTRY_MODIFY &&
            kind != StandardWatchEventKinds.ENTRY_DELETE) {
            return false
        }
        return canonicalPath(file) == configPath
    }

    private fun scheduleReload() {
        // Passing false lets a reload that is already running finish; only one that has not
        // started yet is dropped.
        pendingReload.getAndSet(null)?.cancel(false)
        val future = executor.schedule({ reloadConfig() },debounceMillis,TimeUnit.MILLISECONDS)
        pendingReload.set(future)
    }

    private fun reloadConfig() {
        val oldEntries = specEntries
        specEntries = loadSpecEntries()
        // No events when there was nothing loaded before
        if (oldEntries.isEmpty()) return
        val updatedSpecFile = oldEntries.changedSpecFiles(specEntries, comparator)

        scope.launch {
            updatedSpecFile.forEach { specFile ->
                eventSink.emit(
                    sessionId = sessionId,
                    event = StudioEvent(
                        id = "CONFIG_WATCHER",
                        event = EventType.DATA,
                        data = specFile.canonicalPath
                    )
                )
            }
        }
    }

    private fun loadSpecEntries(): Map<String, WatchState> {
        val config = loadRalraroConfigIfAvailableElseDefault(configFile.path)
        val filter = config.testFilter
        return config.specificationSources.asSequence()
            .flatMap { source -> sequenceOf(source.test, source.mock).flatten() }
            .distinctBy { it.specPath() }.associate { it.specPath() to WatchState(it, filter) }
    }

    private fun Map<String, WatchState>.changedSpecFiles(
        newEntries: Map<String, WatchState>,
        comparator: Comparator<WatchState>
    ): List<File> {
        // Uses the union of both key sets, so a spec that was added or removed also counts as
        // changed.
        return (keys + newEntries.keys)
            .asSequence()
            .distinct()
            .mapNotNull { key -> changedFileFor(this, newEntries, comparator, key) }
            .toList()
    }

    private fun changedFileFor(
        oldEntries: Map<String, WatchState>,
        newEntries: Map<String, WatchState>,
        comparator: Comparator<WatchState>,
        key: String
    ): File? {
        val old = oldEntries[key]
        val new = newEntries[key]
        // For a removed key, new is null and the old entry's file is used; for example, a.spec
        // present only in the old map is reported.
        return if (isDifferent(comparator, old, new)) (new ?: old!!).entry.specFile else null
    }

    private fun isDifferent(comparator: Comparator<WatchState>, a: WatchState?, b: WatchState?): Boolean {
        return a == null || b == null || comparator.compare(a, b) != 0
    }

    private fun SpecificationSourceEntry.specPath() = canonicalPath(specFile)

    /**
     * canonicalPath can throw an IOException; falling back to the absolute path keeps path
     * comparisons working.
     */
    private fun canonicalPath(file: File): String = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }

    override fun close() {
        pendingReload.getAndSet(null)?.cancel(false)
        executor.shutdownNow()
        scope.cancel()
    }
}
