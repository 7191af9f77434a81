/*
 * Starts, tracks and stops mock servers for four kinds of API config, persists the mock data they
 * emit, and reports each start and stop as a ProcEvent on the session's event buffer. startMock
 * builds a server and its publisher, creates a lazy start job, registers a MockServerMetaInfo,
 * then starts the job and blocks until the server runs, fails or times out. The registry is a
 * companion deque shared by every instance, so lookups by eventId see all sessions, while
 * stopExpiredServers works only on this session's entries. stopMock clears a server's references,
 * stops it and publishes a removal event that also drops it from the deque.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.mock.AsyncMockServer
import io.ralraro.studio.internal.core.studio.mock.MockServer
import io.ralraro.studio.internal.core.studio.mock.MockStubServer
import io.ralraro.studio.internal.core.studio.mock.WorkflowMockServer
import io.ralraro.studio.internal.core.studio.mock.listener.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.mock.listener.AsyncMockRelay
import io.ralraro.studio.internal.core.studio.mock.listener.HttpMockRelay
import io.ralraro.studio.internal.core.studio.mock.listener.MockEventBridge
import io.ralraro.studio.internal.core.studio.mock.listener.WorkflowMockListener
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.core.studio.spec.ProcEventBuffer
import io.ralraro.studio.internal.core.studio.spec.RunMode
import io.ralraro.studio.internal.settings.AppSettings
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Each instance is bound to one session id. The server registry is shared across all instances, so
 * anything touching activeServers must expect entries from other sessions.
 */
class MockServerManager(
    private val eventPublisher: EventPublisher,
    private val dataRepository: FileStore,
    private val fileWatcher: SessionFileWatcher,
    private val eventBus: ProcEventBuffer,
    private val sessionId : String,
    private val configFilePath: String,
) : MockManager {

    /**
     * Pairs a server with the publisher of its relay, so the caller can attach listeners and later
     * publish the stop event on the same channel.
     */
    private data class MockServerWithSseEventPublisher(
        val mockServer: MockServer,
        val sseEventPublisher: SseEventPublisher,
    )

    /**
     * Builds a manager from a session's message sender, repository, spec watcher, event buffer and
     * config path.
     */
    constructor(
        studio: StudioSession,
        sessionId :String
    ): this(
        studio.messageSender,
        studio.repository,
        studio.specWatcher,
        studio.eventBus,
        sessionId,
        studio.configPath,
    )

    companion object {
        /**
         * Holds one entry per registered server across every instance; entries are added in
         * registerServer and removed in stopAndPublish.
         */
        private val activeServers = ConcurrentLinkedDeque<MockServerMetaInfo>()
        private val shutdownHookAdded = AtomicBoolean(false)
    }

    init {
        // The first instance adds the one hook, which walks the shared deque of all sessions.
        if (shutdownHookAdded.compareAndSet(false, true)) Runtime.getRuntime().addShutdownHook(Thread {
            // Blocks the shutdown thread while every registered server is stopped, then waits one
            // more second before the hook returns.
            runBlocking {
                stopAllServers()
                delay(1000)
            }
        })
    }

    /**
     * Returns a success only once the server reports running. Any exception after the eventId
     * exists goes through stopMock, so a registered entry is unregistered and its stop event
     * published.
     */
    override fun startMock(
        config: ApiConfig,
        runMode: RunMode,
        restartRequest: Boolean
    ): Result<MockStartResult> {
        val eventId = UUID.randomUUID().toString()
        var serverResultOrNull: MockServerWithSseEventPublisher? = null
        try {
            serverResultOrNull = createServer(config, eventId)
            val server = serverResultOrNull.mockServer
            val publisher = serverResultOrNull.sseEventPublisher

            // Written by the start job on its IO thread and read by awaitStart on the calling
            // thread, hence the atomic holder.
            val startError = AtomicReference<Throwable?>(null)
            val job = launchServerStart(server, publisher, config, runMode, restartRequest, startError)

            val activeMockServer = MockServerMetaInfo(
                apiConfig = config,
                eventId = eventId,
                sseEventPublisher = publisher,
                serverRef = AtomicReference(server),
                jobRef = AtomicReference(job),
                sessionId = sessionId,
                procType = runMode
            )
            // Registration happens before job.start because the job is lazy, so a quick start
            // failure cannot publish its stop event before the start event exists.
            registerServer(activeMockServer, config, runMode, restartRequest)

            job.start()

            // Blocks the caller until the server runs, reports an error or the configured timeout
            // passes; errors and timeouts are thrown into the catch below.
            runBlocking {
                awaitStart(server, job, startError)
            }

            // awaitStart can return normally while the job has been cancelled elsewhere; this
            // turns that case into a failure result.
            if(job.isCancelled) {
                return Result.failure(Exception("Mock server failed to start"))
            }

            val startResult = buildStartResult(config, eventId, server)
            return Result.success(startResult)
        } catch (e: Exception) {
            // If createServer threw, nothing was registered, so this finds no entry and returns
            // false without publishing.
            stopMock(eventId, false, false)
            return Result.failure(e)
        }
    }

    private fun createServer(config: ApiConfig, eventId: String): MockServerWithSseEventPublisher {
        // The when is an expression with no else, so the compiler requires these branches to cover
        // every ApiConfig. Each branch pairs a coverage listener with a relay of its own type and
        // attaches two listeners: one persists each emitted item under this eventId, the other
        // refreshes the server's timestamp.
        return when (config) {
            is AsyncApiConfig -> {
                val eventListener = ApiCoverageListener(eventId, eventPublisher, sessionId, config::dataRepresentations)
                val mockListener = AsyncMockRelay(eventId, eventPublisher, eventListener, sessionId)
                val server = AsyncMockServer(eventId, config, mockListener, eventListener, eventPublisher, dataRepository, fileWatcher, sessionId, configFilePath)
                MockServerWithSseEventPublisher(server, mockListener).apply {
                    sseEventPublisher.addListener { data, representation ->
                        persistMockData(eventId, data, representation)
                    }
                    sseEventPublisher.addListener { _, _ ->
                        (mockServer as AsyncMockServer).updateTimestamp()
                    }
                }
            }
            is OpenApiConfig -> {
                val eventListener = ApiCoverageListener(eventId, eventPublisher, sessionId, config::dataRepresentations)
                val mockListener = HttpMockRelay(eventId, eventPublisher, eventListener, sessionId)
                val server = MockStubServer(eventId, config, mockListener, eventListener, eventPublisher, dataRepository, fileWatcher, sessionId, configFilePath)
                MockServerWithSseEventPublisher(server, mockListener).apply {
                    sseEventPublisher.addListener { data, representation -> persistMockData(eventId, data, representation) }
                    sseEventPublisher.addListener { _, _ -> (mockServer as MockStubServer<*>).updateTimestamp() }
                }
            }
            is SoapApiConfig -> {
                val eventListener = ApiCoverageListener(eventId, eventPublisher, sessionId, config::dataRepresentations)
                val mockListener = MockEventBridge(eventId, eventPublisher, eventListener, sessionId)
                // SOAP reuses the HTTP stub server, built from the config's delegate rather than
                // the SOAP config itself.
                val server = MockStubServer(eventId, config.delegate, mockListener, eventListener, eventPublisher, dataRepository, fileWatcher, sessionId, configFilePath)
                MockServerWithSseEventPublisher(server, mockListener).apply {
                    sseEventPublisher.addListener { data, representation -> persistMockData(eventId, data, representation) }
                    sseEventPublisher.addListener { _, _ -> (mockServer as MockStubServer<*>).updateTimestamp() }
                }

            }
            is ArazzoApiConfig -> {
                val eventListener = ApiCoverageListener(eventId, eventPublisher, sessionId, config::dataRepresentations)
                val mockListener = WorkflowMockListener(
                    eventId,
                    eventPublisher,
                    dataRepository,
                    eventListener,
                    sessionId
                )
                val server = WorkflowMockServer(eventId, config, mockListener, eventListener, eventPublisher, dataRepository, fileWatcher, sessionId, configFilePath)
                MockServerWithSseEventPublisher(server, mockListener).apply {
                    sseEventPublisher.addListener { data, representation -> persistMockData(eventId, data, representation) }
                    sseEventPublisher.addListener { _, _ -> (mockServer as WorkflowMockServer).updateTimestamp() }
                }

            }
        }
    }

    /**
     * Runs server.start on a lazy IO job. On failure it records the error for awaitStart, stops
     * the server while ignoring errors from that stop, and publishes a removal event carrying the
     * cause message.
     */
    private fun launchServerStart(
        server: MockServer,
        publisher: SseEventPublisher,
        config: ApiConfig,
        runMode: RunMode,
        restartRequest: Boolean,
        startError: AtomicReference<Throwable?>
    ): Job {
        // A fresh scope that is not tied to the caller, so the job outlives startMock. Only
        // stopMock and awaitStart cancel it.
        val scope = CoroutineScope(Dispatchers.IO)
        return scope.launch(start = CoroutineStart.LAZY) {
            try {
                server.start()
            } catch (startFailure: Throwable) {
                startError.set(startFailure)
                logger.log(startFailure, "Failed to start mock server")
                // runCatching keeps a failing stop from hiding the start failure or skipping the
                // removal event below.
                runCatching { server.stop() }
                stopAndPublish(
                    publisher,
                    config,
                    runMode,
                    message = exceptionCauseMessage(startFailure),
                    updateRequest = false,
                    restartRequest = restartRequest,
                )
            }
        }
    }

    private fun registerServer(
        activeMockServer: MockServerMetaInfo, 
        config: ApiConfig,
        runMode: RunMode, 
        restartRequest: Boolean
    ) {
        activeServers.add(activeMockServer)
        // Announces the new server with its spec path, eventId, resolved host and port text;
        // hydrate carries the restart flag through to consumers.
        eventBus.add(
            ProcEvent(
                type = runMode,
                specPath = config.specFile.path,
                id = activeMockServer.eventId,
                host = NetworkFileUtils.resolveServerHost("localhost"),
                port = config.portText,
                hydrate = restartRequest
            )
        )
    }

    private fun buildStartResult(config: ApiConfig, eventId: String, server: MockServer): MockStartResult {
        return MockStartResult(
            port = config.port,
            url = if (config.port == 0) {
                ""
            } else {
                val configuredBaseUrl = AppSettings.baseUrl
                if (configuredBaseUrl.isNullOrBlank()) {
                    server.baseUrl
                } else {
                    AppSettings.baseUrl + ":" + config.port
                }
            },
            message = "Mock server started successfully",
            specPath = config.specFile.path,
            eventId = eventId,
        )
    }

    /**
     * Each item is JSON-encoded and appended under the bucket named by the eventId and the key
     * made from the representation, so one server's data for one representation accumulates in one
     * entry.
     */
    private fun persistMockData(
        eventId: String,
        data: MockData,
        representation: DataRepresentation,
    ) {
        dataRepository.appendEntry(
            bucket = eventId,
            key = representation.serializeToKey(),
            value = data,
            serialize = { mockData -> Json.encodeToString(MockData.serializer(), mockData) },
        )
    }

    /**
     * Reads back what persistMockData appended, decoding the entry as a nullable list of MockData,
     * so an entry holding JSON null gives null.
     */
    fun loadMockData(eventId: String, representation: DataRepresentation): List<MockData>? =
        dataRepository.readEntry(eventId, representation.serializeToKey()) { file ->
            Json.decodeFromString(ListSerializer(MockData.serializer()).nullable, file.readText())
        }

    /**
     * Looks the server up across all sessions and polls it every pollIntervalMillis until it runs,
     * reports an error or the timeout passes. A cleared server reference, meaning stopMock has
     * run, ends the wait with a failure.
     */
    override suspend fun awaitReady(eventId: String, timeoutMillis: Long, pollIntervalMillis: Long): Result<Unit> {
        val serverInfo = activeServers.firstOrNull { it.eventId == eventId }
            ?: return Result.failure(Exception("Mock server not found for eventId $eventId"))

        return try {
            withTimeout(timeoutMillis) {
                while (true) {
                    val server = serverInfo.serverRef.get()
                        ?: throw Exception("Mock server reference unavailable for eventId $eventId")
                    // The labelled return leaves only the withTimeout block, so control reaches
                    // the success result below.
                    if (server.isRunning) return@withTimeout
                    server.error?.let { throw it }
                    delay(pollIntervalMillis)
                }
            }
            Result.success(Unit)
        } catch (timeout: TimeoutCancellationException) {
            Result.failure(Exception("Timed out waiting for mock server readiness for eventId $eventId"))
        } catch (cancelled: CancellationException) {
            // The caller was cancelled, so the cancellation goes on rather than becoming a result.
            throw cancelled
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }

    /**
     * Returns false when no entry matches or when the server reference is already null, so of two
     * concurrent calls only the one that takes the server goes on to stop and publish.
     */
    override fun stopMock(eventId: String, updateRequest: Boolean, restartRequest: Boolean): Boolean {
        val serverInfo = activeServers.firstOrNull { it.eventId == eventId } ?: return false
        // Both references are cleared with getAndSet, so awaitReady and later stopMock calls see
        // the server as gone.
        val job = serverInfo.jobRef.getAndSet(null)
        val server = serverInfo.serverRef.getAndSet(null) ?: return false
        try {
            runBlocking {
                if (job != null && !job.isCancelled) {
                    // Before stopping, this waits up to 20 seconds for a start in progress to
                    // reach running or error; the poller is a child, so the timeout ends it too.
                    // It is skipped when the job is null or already cancelled.
                    withTimeout(20000) {
                        val waitJob = launchStatusPoller(this, server)
                        waitJob.join()
                    }
                }
            }
        } catch(_: TimeoutCancellationException) {
            // A start still pending after 20 seconds does not block the stop; the server is
            // stopped anyway.
            println("Timeout waiting for server to be ready, attempting stop")
        }
        // The server is stopped before its job is cancelled, so a start still in progress is
        // interrupted by the server stop rather than by cancellation alone.
        server.stop()
        runBlocking {
            withTimeout(5000) {
                try {
                    job?.cancel()
                } catch (e: CancellationException) {
                    println("Mock server job has been cancelled by user")
                }
            }
        }
        // Publishes the removal event, drops the entry from the registry and clears the publisher;
        // updateRequest becomes removeScreen and restartRequest becomes hydrate.
        stopAndPublish(serverInfo.sseEventPublisher, serverInfo.apiConfig, serverInfo.procType, updateRequest = updateRequest, restartRequest = restartRequest)
        return true
    }

    /**
     * Stops every registered server of every session, and is what the shutdown hook runs.
     */
    private fun stopAllServers() {
        // The deque's iterator is weakly consistent, so stopMock can remove entries during this
        // loop without a ConcurrentModificationException.
        activeServers.forEach { serverInfo ->
            stopMock(serverInfo.eventId, false, false)
        }
    }

    /**
     * Stops only this session's servers that pass isHandling for the given idle timeout, each
     * without the update or restart flags.
     */
    fun stopExpiredServers(idleTimeoutMs: Long) {
        getOwnedServers()
            .filter { it.isHandling(idleTimeoutMs) }
            .forEach { stopMock(it.eventId, false, false) }
    }

    private fun getOwnedServers(): List<MockServerMetaInfo> {
        return activeServers.filter { it.sessionId == sessionId }
    }

    /**
     * Both the stop path and the failed-start path end here. The event id is the publisher's
     * channel name, and the registry entry is removed only when its eventId equals that name.
     */
    private fun stopAndPublish(
        sseEventPublisher: SseEventPublisher, 
        config: ApiConfig, 
        runMode: RunMode,
        message: String? = null,
        updateRequest: Boolean = false, 
        restartRequest: Boolean = false
    ) {
        // Uses put, whereas registration uses add on the same buffer.
        eventBus.put(ProcEvent(
            type = runMode,
            specPath = config.specFile.path,
            id = sseEventPublisher.channelName,
            remove = true,
            host = NetworkFileUtils.resolveServerHost("localhost"),
            port = config.portText,
            errorMessage = message,
            removeScreen = updateRequest,
            hydrate = restartRequest
        )
        )
        activeServers.removeIf { it.eventId == sseEventPublisher.channelName }
        sseEventPublisher.clear()
    }


    /**
     * Polls every 250 ms and finishes once the server runs or reports an error. It is launched in
     * the caller's scope, so a timeout around join also cancels it.
     */
    private fun launchStatusPoller(scope: CoroutineScope, server: MockServer): Job {
        return scope.launch {
            while (!server.isRunning) {
                if (server.error != null) break
                delay(250)
            }
        }
    }

    /**
     * Fails fast on an error recorded by the start job, cancels the job when the server itself
     * reports an error, and returns once the server runs, checking every 250 ms.
     */
    suspend fun awaitStart(
        server: MockServer,
        job: Job,
        startError: AtomicReference<Throwable?>
    ) {
        try {
            // The timeout is read from the Ralraro config on every call, so config changes apply
            // to the next start.
            withTimeout(loadRalraroConfigOrDefault(configFilePath).stubStartTimeoutInMilliseconds) {
                while (true) {
                    startError.get()?.let { throw it }
                    server.error?.let {
                        job.cancel()
                        throw it
                    }
                    if (server.isRunning) return@withTimeout
                    delay(250)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // On timeout the job is cancelled. Unregistering is left to the caller; startMock
            // does this through stopMock in its catch.
            job.cancel()
            // This exception reaches startMock's catch, which turns it into a failure result.
            throw Exception("Timed out while starting the mock server, consider increasing the stub start timeout in ralraro config")
        }
    }

}

// The mock manager reads these members of its collaborators in property form.
private val MockServer.isRunning get() = isRunning()
/**
 * Property forms of the collaborators' getters used throughout the manager.
 */
private val MockServer.error get() = error()
private val MockServer.baseUrl get() = getBaseUrl()
private val ApiConfig.portText get() = getPortText()
private val ApiConfig.dataRepresentations get() = getDataRepresentations()
private val SseEventPublisher.channelName get() = getChannelName()
/**
 * Routes listener registration to the four relay types created in createServer; any other
 * publisher type gets no listener and no error.
 */
private fun SseEventPublisher.addListener(listener: (MockData, DataRepresentation) -> Unit) = when (this) {
    is HttpMockRelay -> addListener(listener)
    is AsyncMockRelay -> addListener(listener)
    is MockEventBridge -> addListener(listener)
    is WorkflowMockListener -> addListener(listener)
    else -> Unit
}
