/*
 * Bundles the services of one studio session, wired through constructor defaults so they share one
 * publisher, file store, event buffer and task registry. Process events from the buffer are
 * serialized to JSON and re-published as "process" events on the session's own coroutine scope.
 * resetSession closes and rebuilds the two file watchers around a caller's block and returns the
 * new spec watcher. close shuts the watchers and task registry down and then cancels the scope.
 */
package io.ralraro.studio.internal.core.studio

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.asyncexamples.AsyncExampleService
import io.ralraro.studio.internal.core.studio.events.ConfigFileWatcher
import io.ralraro.studio.internal.core.studio.asyncexamples.OpenApiExamplesService
import io.ralraro.studio.internal.core.studio.asynctests.AsyncTestRunner
import io.ralraro.studio.internal.core.studio.asynctests.ContractTestService
import io.ralraro.studio.internal.core.studio.events.asynctests.WorkflowTestService
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import io.ralraro.studio.internal.core.studio.handlers.ProxyController
import io.ralraro.studio.internal.core.studio.spec.ProcEventBuffer
import io.ralraro.studio.internal.settings.AppSettings
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Default arguments are evaluated left to right, so later defaults use earlier values:
 * messageSender wraps eventBus, configWatcher wraps specWatcher, and proxyController's default
 * takes scope and the specWatcher held at construction time. Its MockServerManager receives that
 * same first specWatcher instance.
 */
class StudioSession(val sessionId: String, private val runningMode: CacheDirStrategy, val workingDirectory: String, val configPath: String, private val settings: AppSettings,
                    val repository: FileStore = FileStore(),
                    val eventBus: ProcEventBuffer = ProcEventBuffer(),
                    val messageSender: EventPublisher = EventPublisher(eventBus),
                    val taskRegistry: TaskRegistry = TaskRegistry(),
                    val contractTestService: ContractTestService = ContractTestService(messageSender, repository, sessionId, workingDirectory, configPath, taskRegistry),
                    val asyncTestRunner: AsyncTestRunner = AsyncTestRunner(messageSender, repository, sessionId, configPath, taskRegistry),
                    val workflowTestRunner: WorkflowTestService = WorkflowTestService(messageSender, repository, sessionId, taskRegistry),
                    val asyncExampleService: AsyncExampleService = AsyncExampleService(),
                    val openApiExamplesService: OpenApiExamplesService = OpenApiExamplesService(),
                    var specWatcher: SessionFileWatcher = SessionFileWatcher(
                        eventPublisher = messageSender,
                        sessionId = sessionId,
                        rootPath = workingDirectory
                    ),
                    var configWatcher: ConfigFileWatcher =ConfigFileWatcher(workingDirectory, sessionId, specWatcher, messageSender), private val scope : CoroutineScope = CoroutineScope(Dispatchers.Default),
                    val proxyController: ProxyController = ProxyController(
                        eventSink = eventBus,
                        mockManager = MockServerManager(
                            messageSender,
                            repository,
                            specWatcher,
                            eventBus,
                            sessionId,
                            configPath
                        ),
                        portRange = settings.portRange,
                        workingDirectory = workingDirectory,
                        sessionId = sessionId,
                        eventBroadcaster = messageSender,
                        coroutineScope = scope
                    )
) : Closeable {
    // Encoding runs on the caller's thread, so a serialization error is caught and logged here.
    // The emit runs later in a launched coroutine, and this catch does not see its failures.
    private fun handleProcEvent(event: ProcEvent) {
        try {
            val eventStr: String =
                Json.encodeToString(ProcEvent.serializer(), event)
            scope.launch {
               messageSender.emit(sessionId, StudioEvent("process", EventType.DATA, eventStr))
            }
        } catch (e: Exception) {
            logger.log(e, "Error when handling an event from ProcManager: " + e.message)
        }
    }

    init {
        // Set in init, after every constructor property exists, so the listener can use scope and
        // messageSender. Events the buffer hands to its listener are routed through
        // handleProcEvent.
        eventBus.listener = { event -> handleProcEvent(event) }
    }

    // Nothing is cached here; each call reads from configPath again.
    fun loadConfig(): RalraroConfig {
        return loadRalraroConfigOrDefault(configPath)
    }

    override fun close() {
        // Each close is wrapped on its own so that one failing resource does not keep the others
        // open. Cancelling the scope comes last. It cancels coroutines already launched, such as
        // pending emits, and any later launch on it never runs.
        try { configWatcher.close() } catch (_: Exception) {}
        try { specWatcher.close() } catch (_: Exception) {}
        try { taskRegistry.close() } catch (_: Exception) {}
        scope.cancel()
    }

    /**
     * Close old watchers, invoke the given block, then reopen new watchers.
     * Synchronized so concurrent resets can't interleave.
     */
    @Synchronized
    fun resetSession(block: () -> Unit): SessionFileWatcher {
        // Both watchers are closed before block runs, so no watcher created by this session is
        // active while it runs.
        try { configWatcher.close() } catch (_: Exception) {}
        try { specWatcher.close() } catch (_: Exception) {}
        try {
            // If block throws, new watchers are still built in the finally, and the exception then
            // propagates to the caller.
            block()
        } finally {
            // A fresh watcher is created rather than reopened, also when the block failed; the
            // config watcher must be built after it because it wraps the new instance.
            specWatcher = SessionFileWatcher(
                eventPublisher = messageSender,
                sessionId = sessionId,
                rootPath = workingDirectory
            )
            configWatcher = ConfigFileWatcher(workingDirectory, sessionId, specWatcher, messageSender)
        }
        return specWatcher
    }

    /**
     * Send a WATCHER_RESET event for this session through the event publisher.
     */
    fun emitWatcherReset() {
        try {
            // The method returns before the event is sent. The catch covers only the launch call,
            // not failures inside emit.
            scope.launch {
                messageSender.emit(
                    sessionId,
                    StudioEvent("WATCHER_RESET", EventType.DATA, "{}")
                )
            }
        } catch (e: Exception) {
            logger.log(e, "Failed to emit WATCHER_RESET event: ${e.message}")
        }
    }
}
