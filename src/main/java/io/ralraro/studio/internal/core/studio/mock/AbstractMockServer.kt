/*
 * Runs a mock server and rebuilds it when its spec, its config file, its stub dictionary files or
 * its stub data directories change. Subclasses supply createServer and closeServer. start
 * registers the file watches, subscribes to watcher events on the event bus under channelKey, and
 * launches the first build on the IO scope. Each relevant change is classified, and restarts are
 * debounced through refreshJob, so a burst of changes leads to one rebuild after
 * getRefreshDelayMs. Builds run under a mutex, and the loaded config stays cached until the config
 * file itself changes.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import io.ralraro.studio.internal.core.studio.mock.listener.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils.isSameFile
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils.isWithin
import java.io.File
import java.nio.file.StandardWatchEventKinds
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

abstract class AbstractMockServer<Server, Config: ApiConfig, Listener: SseEventPublisher>(
    protected val serverName: String,
    protected val config: Config,
    protected val listener: Listener,
    protected val channelKey: String,
    protected val eventBus: EventPublisher,
    private val coverageStore: ApiCoverageListener,
    private val fileStore: FileStore,
    private val fileWatcher: SessionFileWatcher,
    private var lastStarted: Date = Date(),
    protected val configPath: String,
): MockServer {
    /**
     * Serializes restartServer so that closing the old instance and creating the new one never
     * overlap between two restarts.
     */
    private val lock = Mutex()
    private val refreshJob = AtomicReference<Job?>(null)
    private val watchJob = AtomicReference<Job?>(null)
    /**
     * Holds the stub data directories currently passed to watchDirectory; updateWatches diffs new
     * lists against it.
     */
    private val watchedFiles = AtomicReference<List<File>>(emptyList())
    private val server = AtomicReference<Server?>(null)
    private val lastError = AtomicReference<Throwable?>(null)
    /**
     * Null means the next getRalraroConfig call loads the config again; it is cleared only when
     * the config file changes.
     */
    private val cachedConfig = AtomicReference<RalraroConfig?>(null)
    /**
     * SupervisorJob keeps one failing child, such as a coverage reload, from cancelling the scope
     * and the other jobs.
     */
    protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    protected open fun getRefreshDelayMs(): Long = DEFAULT_DELAY_MS
    protected open fun loadConfig(): RalraroConfig = loadRalraroConfigIfAvailableElseDefault(configPath)
    protected open fun beforeStart() {}
    protected abstract fun createServer(): Server
    protected abstract fun closeServer(server: Server)
    protected open fun afterStop() {}

    override fun start() {
        logger.log("Starting mock-server $serverName")
        beforeStart()
        // getRalraroConfig loads and caches the config here, before the directories to watch are
        // resolved from it.
        updateWatches(resolveConfigFiles(getRalraroConfig()))
        fileWatcher.watchFiles(collectExistingFiles())
        startWatching()
        scope.launch { restartServer() }
    }

    override fun stop() {
        logger.log("Stopping mock-server $serverName")
        try {
            listener.clear()
            refreshJob.getAndSet(null)?.cancel()
            watchJob.getAndSet(null)?.cancel()
            // The scope is cancelled before the server is closed, so a restart already running
            // sees an inactive scope and closes the server it just built.
            scope.cancel()
            server.getAndSet(null)?.let(::closeServer)
            (collectExistingFiles() + watchedFiles.get()).forEach { fileWatcher.unwatch(it) }
        } catch (e: Exception) {
            logger.log(e, "Failed to gracefully stop mock server")
        } finally {
            // Runs even when an earlier step throws.
            afterStop()
        }
    }

    override fun isRunning(): Boolean = server.get() != null
    override fun error(): Throwable? = lastError.get()
    /**
     * Measures from lastStarted, which updateTimestamp resets to the current time.
     */
    override fun isTimedOut(timeoutMs: Long): Boolean = ExpiryChecker.isExpired(lastStarted, timeoutMs)
    fun updateTimestamp() { lastStarted = Date() }

    /**
     * Only paths that exist on disk are kept, and the config file itself is included.
     */
    private fun collectExistingFiles(): List<File> = (
        config.getStubDictionaryFiles(getRalraroConfig()) + File(configPath)).filter(File::exists
    )

    private fun startWatching() {
        logger.log("Listening file-changes for mock-server $serverName")
        watchJob.getAndSet(null)?.cancel()
        watchJob.set(
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                eventBus.sharedEvents.collect { event ->
                    val message = event.valueFor(channelKey) ?: return@collect
                    handleWatcherEvent(message)
                }
            }
        )
    }

    protected fun handleWatcherEvent(studioEvent: StudioEvent) {
        if (studioEvent.id != "WATCHER" || studioEvent.event != EventType.DATA) return
        val target = classifyEvent(studioEvent) ?: return
        logger.log("${target.name} file change detected for mock-server $serverName")
        // Only a config change re-resolves the directory watches, but every classified change
        // schedules a restart.
        if (target == WatchTarget.CONFIG) refreshConfigWatches()
        scheduleRestart()
        if(target == WatchTarget.SPEC) {
            logger.log("Refreshing coverage-listener and file-store for mock-server $serverName")
            // A spec change also reloads coverage and deletes this server's file-store bucket, off
            // the calling thread.
            scope.launch {
                coverageStore.reload()
                fileStore.deleteBucket(serverName)
            }
        }
    }

    private fun clearCachedConfig() = cachedConfig.set(null)
    private fun refreshConfigWatches() {
        val currentWatches = getWatchedFiles()
        clearCachedConfig()
        // The old watch list is captured before the cache is cleared; if resolving fails,
        // updateWatches throws before its set, so the old watches stay recorded.
        runCatching { updateWatches(resolveConfigFiles(getRalraroConfig()), currentWatches) }
        .onFailure { e -> logger.log(e, "Failed to refresh config-based watches for mock-server $serverName") }
    }

    private fun getWatchedFiles(): List<File> = watchedFiles.get()
    private fun resolveConfigFiles(ralraroConfig: RalraroConfig): List<File> = config.getStubDataDirs(ralraroConfig)

    // Unwatches directories that are no longer configured and watches the newly configured ones
    private fun updateWatches(newFiles: List<File>, oldFiles: List<File> = getWatchedFiles()) {
        (oldFiles.filter { old -> newFiles.none { isSameFile(old, it) } }).forEach(fileWatcher::unwatch)
        (newFiles.filter { new -> oldFiles.none { isSameFile(it, new) } }).forEach(fileWatcher::watchDirectory)
        // Example: old [a, b] and new [b, c] unwatch a, watch c and leave b as it is.
        watchedFiles.set(newFiles)
    }

    private fun resolveConfig(): RalraroConfig {
        val loadConfig = this.loadConfig()
        // If two threads load at once, only the first result is stored, and both return the stored
        // one; the local load is used only if the cache was cleared in between.
        cachedConfig.compareAndSet(null, loadConfig)
        return cachedConfig.get() ?: loadConfig
    }

    protected fun getRalraroConfig(): RalraroConfig {
        return cachedConfig.get() ?: resolveConfig()
    }

    private suspend fun restartServer() {
        lock.withLock {
            // A restart that was queued before stop returns without building anything.
            if (!scope.isActive) return
            try {
                val oldServer = server.getAndSet(null)
                oldServer?.let {
                    // A failure to close the old instance is logged and does not prevent the new
                    // one from being created.
                    runCatching { closeServer(it) }.onFailure { e -> logger.log(e, "Error closing old mock-server instance $serverName") }
                }
                server.set(createServer())
                // A stop() while the server was being built found nothing to close, so it is
                // closed here.
                if (!scope.isActive) server.getAndSet(null)?.let(::closeServer)
                lastError.set(null)
            } catch (e: Exception) {
                // After a failure the server stays null, so isRunning returns false and error
                // reports the exception until a later restart succeeds.
                lastError.set(e)
                logger.log(e, "Failed to restart mock-server $serverName")
            }
        }
    }

    // Debounces restarts: a newer change cancels the pending delayed restart
    private fun scheduleRestart() {
        // The new job is launched before the previous one is cancelled. With a 1000 ms delay and
        // changes at 0 ms and 400 ms, the first job is cancelled and the rebuild starts at about
        // 1400 ms.
        val job = scope.launch {
            delay(getRefreshDelayMs())
            // Rechecks cancellation after the delay, before the lock is taken.
            ensureActive()
            restartServer()
        }
        refreshJob.getAndSet(null)?.cancel()
        refreshJob.set(job)
    }

    /**
     * The checks run in order (spec, config file, dictionary files, watched directories), so a
     * path that matches several of them gets the first match.
     */
    private fun classifyEvent(studioEvent: StudioEvent): WatchTarget? {
        val event = try {
            Json.decodeFromString(WatcherEvent.serializer(), studioEvent.data)
        } catch (e: Throwable) {
            logger.log(e, "Invalid WATCHER payload for mock-server $serverName")
            return null
        }

        val changedFile = File(event.node.path)
        // A deleted path does not exist, so it counts as not a directory and is classified as an
        // example change.
        val isDirectory = changedFile.exists() && changedFile.isDirectory
        val eventKind = event.eventKind

        return when {
            isWithin(config.specFile, changedFile) -> WatchTarget.SPEC
            isSameFile(File(configPath), changedFile) -> WatchTarget.CONFIG
            config.getStubDictionaryFiles(getRalraroConfig()).any { isWithin(it, changedFile) } -> WatchTarget.WATCHED_FILES
            getWatchedFiles().any { isWithin(it, changedFile) } -> when {
                // A newly created directory inside a watched directory is not an example change by itself
                (isDirectory && eventKind == StandardWatchEventKinds.ENTRY_CREATE.name()) -> null
                else -> WatchTarget.EXAMPLES
            }
            else -> null
        }
    }

    /**
     * Every target schedules a restart. Only SPEC reloads coverage and the file store, and only
     * CONFIG refreshes the directory watches.
     */
    private enum class WatchTarget { SPEC, EXAMPLES, WATCHED_FILES, CONFIG }
    companion object {
        /**
         * The default debounce window is one second.
         */
        private const val DEFAULT_DELAY_MS = 1000L
    }
}
