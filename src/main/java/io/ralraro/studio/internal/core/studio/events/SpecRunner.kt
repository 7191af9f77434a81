/*
 * Runs a Ralraro config file end to end for one studio session and reports progress as DATA
 * events, then one END or ERROR event, all keyed by the caller's key. execute hands off to
 * runConfigExecution, which moves through the CONFIG, MOCK, READY, TEST and CLEANUP stages in
 * order. It checks the file name, loads the config, starts each declared mock and waits until it
 * is ready, then runs the HTTP/SOAP and AsyncAPI test entries. A companion map shared by every
 * SpecRunner remembers the mock ids started for each execution key, so running the same file again
 * in the same session first stops the mocks left by the previous run. Each run gets an
 * ExecutionSession that records the task ids and mock ids it created, and its cleanup stops them
 * whether the run passed or failed.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.async.internal.config.control.AsyncControlOptions
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.URIValidationResult
import io.ralraro.core.utilities.Utilities
import io.ralraro.stub.extractPort
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.AsyncApiConfig
import io.ralraro.studio.internal.core.studio.config.MockManager
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.config.OpenApiConfig
import io.ralraro.studio.internal.core.studio.config.SoapApiConfig
import io.ralraro.studio.internal.core.studio.mockstart.MockStarterFactory
import io.ralraro.studio.internal.core.studio.mockstart.StarterFactory
import io.ralraro.studio.internal.core.studio.handlers.MockRoutes
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.core.studio.spec.RunMode
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * mockManager and readinessChecker default to implementations built from studio and sessionId.
 * portRange is handed to MockServerConfig.validate and MockRoutes.isPortOutOfRange when mock ports
 * are checked in toMockServers.
 */
@Suppress("unused")
class SpecRunner(
    private val studio: StudioSession,
    private val sessionId: String,
    private val portRange: String?,
    private val mockManager: MockManager = MockServerManager(studio, sessionId),
    private val readinessChecker: StarterFactory = MockStarterFactory(mockManager)
) {

    companion object {
        /**
         * Lives in the companion object, so it is shared across all SpecRunner instances and
         * sessions; keys come from buildExecutionKey. An entry is written only after every mock of
         * a run has started, and stopStartedMocks removes it during cleanup.
         */
        private val runningMocks = ConcurrentHashMap<String, Set<String>>()

        /**
         * runConfigExecution destructures this positionally, so the property order must match the
         * order of the destructured names there.
         */
        private data class ExecutionInput(
            val testEntries: List<SpecificationSourceEntry>,
            val serverConfigs: List<ApiConfig>,
            val key: String
        )

        /**
         * Stage labels appear as bracketed prefixes in progress messages, for example "[MOCK]
         * Starting mock: api.yaml (port=9000)", and inside "[ERROR][STAGE]" error messages.
         */
        private const val stageConfig = "CONFIG"
        private const val stageMock = "MOCK"
        private const val stageReady = "READY"
        private const val stageTest = "TEST"
        private const val stageCleanup = "CLEANUP"
    }

    /**
     * Holds the state of a single execution so cleanup knows what to tear down. logSink is the
     * same callback that runConfigExecution uses for DATA messages.
     */
    class ExecutionSession(
        private val executionKey: String,
        private val studio: StudioSession,
        private val mockManager: MockManager,
        private val logSink: suspend (String) -> Unit
    ) {
        /**
         * Ids returned by mockManager.startMock for this run; a set, so a repeated id is stopped
         * only once.
         */
        private val startedMocks = mutableSetOf<String>()
        /**
         * Maps each test task id to its entry, so cleanup can stop the task and emit its END event
         * against the entry's spec file.
         */
        private val entriesById = mutableMapOf<String, SpecificationSourceEntry>()

        /**
         * A fresh random UUID serves as the task id in taskRegistry, the ProcEvent id and the key
         * here, so two entries for the same spec never collide.
         */
        fun registerEntry(entry: SpecificationSourceEntry): String =
            UUID.randomUUID().toString().also {
                entriesById[it] = entry
            }

        /**
         * Returns a copy, so the set stored in runningMocks is not changed by later
         * recordStartedMock calls.
         */
        fun getStartedMocks(): Set<String> = startedMocks.toSet()

        fun recordStartedMock(id: String) {
            startedMocks.add(id)
        }

        /**
         * Tasks are stopped before mocks, so no test is still sending traffic when its mocks go
         * down; the closing log line is written last.
         */
        suspend fun cleanup() {
            stopActiveExecutions()
            stopStartedMocks()
            logSink("[$stageCleanup] Cleanup complete")
        }

        /**
         * Every registered entry gets an END event, including entries that already finished
         * normally. Only tasks that are still registered are stopped.
         */
        private suspend fun stopActiveExecutions() {
            entriesById.forEach { (id, entry) ->
                if (studio.taskRegistry.isRegistered(id)) {
                    studio.taskRegistry.stop(id)
                }

                studio.messageSender.emit(
                    studio.sessionId,
                    StudioEvent(id, EventType.END, "Execution halted by user"),
                    entry.specFile.canonicalPath,
                    true
                )
            }
        }

        /**
         * Mocks are stopped with deleteData = true. Removing the key afterwards means the next run
         * of this file has nothing to stop in stopMocksForKey.
         */
        private suspend fun stopStartedMocks() {
            if (startedMocks.isNotEmpty()) {
                logSink("[$stageCleanup] Stopping ${startedMocks.size} started mock(s)")
            }
            startedMocks.forEach { mockId ->
                mockManager.stopMock(mockId, deleteData = true)
            }
            runningMocks.remove(executionKey)
        }
    }

    /**
     * Failures from runConfigExecution are caught here and turned into one ERROR event, so the
     * caller gets events instead of exceptions. Success produces exactly one END event.
     */
    suspend fun execute(key: String, file: File) {
        runCatching {
            // Every stage message of the run is emitted as a DATA event under the caller's key.
            runConfigExecution(key, file) { message -> 
                this.studio.messageSender.emit(
                    this.sessionId,
                    StudioEvent(key, EventType.DATA, message)
                )
            }
        }.onSuccess {
            // Sent only once cleanup has finished, since runConfigExecution returns only after
            // cleanup.
            studio.messageSender.emit(
                sessionId,
                StudioEvent(
                    key,
                    EventType.END,
                    formatStageMessage(stageConfig, "Execution complete")
                )
            )
        }.onFailure { error ->
            studio.messageSender.emit(
                sessionId,
                StudioEvent(
                    key,
                    EventType.ERROR,
                    buildErrorMessage(
                        stage = stageConfig,
                        message = error.message ?: "Execution failed",
                        hint = "Review the latest stage log above and fix the reported configuration/runtime issue."
                    )
                )
            )
        }
    }

    /**
     * The file name check and config loading run outside the try block. A bad name or a bad config
     * therefore fails before any suite event is posted or any mock is started, and nothing needs
     * cleaning up.
     */
    private suspend fun runConfigExecution(key: String, file: File, callback: suspend (String) -> Unit) {
        callback(formatStageMessage(stageConfig, "Starting execution for ${file.name}"))
        checkConfigFileName(file)
        val (testEntries, serverConfigs, executionKey) = loadExecutionInput(file)
        callback(formatStageMessage(stageConfig, "Loaded ${file.name} (tests=${testEntries.size}, mocks=${serverConfigs.size})"))
        // Stops mocks left by an earlier run of the same key before new ones start, so the earlier
        // mocks no longer hold the ports.
        stopMocksForKey(executionKey, callback)
        val event = ProcEvent.createSuiteEvent(file.path, executionKey)
        val executionSession = ExecutionSession(executionKey, studio, mockManager, callback)
        // Holds the failure so that suite-event removal and cleanup still run before it is
        // rethrown.
        var thrown: Throwable? = null
        try {
            // Publishes the suite event before any mock starts. The matching removal below is
            // always posted.
            studio.eventBus.add(event)
            startMockServers(serverConfigs, executionSession, callback)
            // Recorded only when every mock has started. If startMockServers throws, this run's
            // mocks are still stopped by cleanup through the session's own set.
            runningMocks[executionKey] = executionSession.getStartedMocks()
            runTests(key, testEntries, executionSession, callback)
        } catch (error: Throwable) {
            // Keeps ContractException as it is and wraps any other Throwable with a CONFIG-stage
            // message, so execute always receives a ContractException.
            thrown = when (error) {
                is ContractException -> error
                else -> ContractException(
                    buildErrorMessage(stageConfig, "Execution failed: ${describeError(error)}")
                )
            }
        }
        // Runs on success and on failure: the suite event is withdrawn, cleanup runs, and only
        // then is a stored failure rethrown.
        studio.eventBus.add(event.copy(remove = true))
        executionSession.cleanup()
        thrown?.let { throw it }
    }

    /**
     * Test and mock entries are flattened across all specification sources. toMockServers
     * validates every mock entry here, so a bad port fails the run before any mock starts.
     */
    private fun loadExecutionInput(file: File): ExecutionInput {
        val config = loadConfig(file)
        val sources = config.specificationSources
        val testEntries = sources.flatMap { it.test }
        val mockEntries = sources.flatMap { it.mock }
        return ExecutionInput(testEntries, toMockServers(config, mockEntries), buildExecutionKey(file))
    }

    /**
     * Turns any parse or load error into a CONFIG-stage ContractException and keeps the original
     * message when one exists.
     */
    private fun loadConfig(file: File): RalraroConfig =
        runCatching { loadRalraroConfig(file.path) }
            .getOrElse { error ->
                throw ContractException(
                    buildErrorMessage(
                        stage = stageConfig,
                        message = "Invalid Ralraro config: ${error.message ?: "Unable to parse config"}",
                        hint = "Check YAML format, required fields, and referenced paths"
                    )
                )
            }

    /**
     * If the key is absent, orEmpty makes this do nothing. The map entry itself is left in place
     * and is replaced after the new mocks start.
     */
    private suspend fun stopMocksForKey(key: String, callback: suspend (String) -> Unit) {
        val existingMocks = runningMocks[key].orEmpty()
        if (existingMocks.isNotEmpty()) {
            callback(formatStageMessage(stageCleanup, "Stopping ${existingMocks.size} previously running mock(s)"))
        }
        existingMocks.forEach { mockId ->
            mockManager.stopMock(mockId, deleteData = true)
        }
    }

    // Every entry is run, even after an earlier one has failed.
    suspend fun runSpecEntries(
        entries: List<SpecificationSourceEntry>,
        runEntry: suspend (SpecificationSourceEntry, SpecType, String) -> Boolean
    ): Boolean =
        entries
            .map { entry -> entry to requireSpecType(entry.specFile) }
            .filter { (_, specType) -> specType == SpecType.OPENAPI || specType == SpecType.SOAP }
            .fold(true) { allPassed, (entry, specType) ->
                val baseUrl = entry.baseUrl?.trim().orEmpty()
                // Throws instead of failing the entry. Entries before this one have already run,
                // and the whole TEST stage stops here.
                if (baseUrl.isBlank()) {
                    throw ContractException("Missing baseUrl for test spec: ${entry.specPathInConfig}")
                }
                // Any result other than Success aborts the run, and the message includes the
                // validation's name and its message.
                when (val validation = Utilities.validateTestOrStubUri(baseUrl)) {
                    URIValidationResult.Success -> Unit
                    else -> throw ContractException("Invalid baseUrl '$baseUrl': ${validation.name} - ${validation.message}")
                }
                // runEntry is called before the && is evaluated, so a false result so far never
                // skips later entries. For example, results false and true fold to false, and both
                // entries run.
                val passed = runEntry(entry, specType, baseUrl)
                allPassed && passed
            }

    // Every entry is run, even after an earlier one has failed.
    suspend fun runAsyncEntries(
        entries: List<SpecificationSourceEntry>,
        runEntry: suspend (SpecificationSourceEntry, SpecType) -> Boolean
    ): Boolean =
        entries
            .map { entry -> entry to requireSpecType(entry.specFile) }
            .filter { (_, specType) -> specType == SpecType.ASYNC_API }
            .fold(true) { allPassed, (entry, specType) ->
                val passed = runEntry(entry, specType)
                // Entries of other spec types are dropped by the filter without any message, so
                // they do not affect the result.
                allPassed && passed
            }

    /**
     * Covers OpenAPI and SOAP entries. baseUrl has already been trimmed and validated by
     * runSpecEntries.
     */
    suspend fun runHttpSpecs(
        entries: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        callback: suspend (String) -> Unit
    ): Boolean = runSpecEntries(entries) { entry, specType, baseUrl ->
        val file = entry.specFile
        // Resiliency is on only for ResiliencyTestSuite.all. The same flag sets generative on the
        // event and the third field of TestRequest.
        val isResilient = entry.resiliencyTestSuite == ResiliencyTestSuite.all
        runSpecEntry(
            startMessage = "[TEST] Starting ${specType.value} tests: ${entry.specPathInConfig} (baseUrl=$baseUrl)",
            completedMessage = "[TEST] Completed ${specType.value} tests: ${entry.specPathInConfig}",
            failedMessage = "[ERROR][${stageTest}] ${Utilities.capitalizeFirstChar(specType.value)} tests failed: ${entry.specPathInConfig}. Check: Review failing test cases in the Test tab.",
            entry = entry,
            eventFor = { id -> ProcEvent(RunMode.TEST, file.path, id, baseUrl = baseUrl, generative = isResilient) },
            session = session,
            callback = callback
        ) { id -> studio.contractTestService.runTest(specType, id, TestRequest(file.path, baseUrl, isResilient), persistEvents = true) }
    }

    /**
     * Covers AsyncAPI entries. No baseUrl is needed because AsyncTestRequest carries only the spec
     * path.
     */
    suspend fun runAsyncSpecs(
        entries: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        callback: suspend (String) -> Unit
    ): Boolean = runAsyncEntries(entries) { entry, specType ->
        val file = entry.specFile
        runSpecEntry(
            startMessage = "[TEST] Starting ${specType.value} tests: ${entry.specPathInConfig}",
            completedMessage = "[TEST] Completed ${specType.value} tests: ${entry.specPathInConfig}",
            failedMessage = "[ERROR][${stageTest}] ${Utilities.capitalizeFirstChar(specType.value)} tests failed: ${entry.specPathInConfig}. Check: Review failing test cases in the Test tab.",
            entry = entry,
            eventFor = { id -> ProcEvent(RunMode.TEST, file.path, id) },
            session = session,
            callback = callback
        ) { id -> studio.asyncTestRunner.runTests(id, AsyncTestRequest(file.path), true) }
    }

    /**
     * Registers the entry before the test runs, so cleanup can stop the task and emit its END
     * event even if the run aborts while the test is in progress.
     */
    private suspend fun runSpecEntry(
        startMessage: String,
        completedMessage: String,
        failedMessage: String,
        entry: SpecificationSourceEntry,
        eventFor: (String) -> ProcEvent,
        session: ExecutionSession,
        callback: suspend (String) -> Unit,
        testRunner: suspend (String) -> Boolean
    ): Boolean {
        val id = session.registerEntry(entry)
        callback(startMessage)
        val event = eventFor(id)
        // testRunner receives the same id as the event, which ties the test results to the
        // ProcEvent published by awaitEvent.
        val passed = awaitEvent(id, event) { testRunner(id) }
        if (passed) {
            callback(completedMessage)
        } else {
            callback(failedMessage)
        }
        return passed
    }

    /**
     * Mocks start one at a time, and each must pass the readiness check before the next one
     * starts. The first failure throws and leaves the remaining configs unstarted.
     */
    private suspend fun startMockServers(
        configs: List<ApiConfig>,
        session: ExecutionSession,
        callback: suspend (String) -> Unit
    ) {
        configs.forEach { spec ->
            val portLabel = if (spec.port <= 0) "specification dependent port" else "port=${spec.port}"
            callback(formatStageMessage(stageMock, "Starting mock: ${spec.specFile.name} ($portLabel)"))
            val result = mockManager.startMock(spec, runMode = RunMode.MOCK, saveToDisk = true)
            result.onSuccess { mock ->
                session.recordStartedMock(mock.eventId)
                callback(formatStageMessage(stageMock, "Started mock: ${spec.specFile.name}"))
                awaitMockReady(spec, mock, callback)
            }.onFailure { error ->
                throw ContractException(
                    buildErrorMessage(
                        stage = stageMock,
                        message = "Failed to start mock server for ${spec.specFile.name}: ${error.message ?: "unknown error"}",
                        hint = "Check mock port availability and specification validity."
                    )
                )
            }
        }
    }

    /**
     * The readinessChecker chooses a starter for the config. A failed wait becomes a READY-stage
     * ContractException, which stops startMockServers.
     */
    private suspend fun awaitMockReady(
        config: ApiConfig,
        result: MockStartResult,
        callback: suspend (String) -> Unit
    ) {
        callback(formatStageMessage(stageReady, "Waiting for readiness: ${config.specFile.name}"))
        val readiness = readinessChecker.create(config).awaitStartup(config, result)
        readiness.onFailure { error ->
            throw ContractException(
                buildErrorMessage(
                    stage = stageReady,
                    message = "Mock readiness failed for ${config.specFile.name}: ${error.message ?: "unknown error"}",
                    hint = "Check target port, host reachability, and broker connectivity."
                )
            )
        }
        callback(formatStageMessage(stageReady, "Mock ready: ${config.specFile.name}"))
    }

    /**
     * The HTTP specs and the async specs both run even when the HTTP ones fail, because failed
     * entries return false instead of throwing. The combined failure is raised only after both
     * have finished.
     */
    private suspend fun runTests(
        key: String,
        entries: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        callback: suspend (String) -> Unit
    ) {
        callback(formatStageMessage(stageTest, "Running configured tests"))
        runCatching {
            val httpSuccess = runHttpSpecs(entries, session, callback)
            val asyncSuccess = runAsyncSpecs(entries, session, callback)
            if (!httpSuccess || !asyncSuccess) {
                throw ContractException(
                    buildErrorMessage(
                        stage = stageTest,
                        message = "One or more tests failed during execution.",
                        hint = "Review failing test entries in the Test tab."
                    )
                )
            }
        }.onFailure { error ->
            if (error is ContractException) throw error
            // Other exceptions, such as an error thrown by a test runner, are wrapped as a
            // TEST-stage failure, and describeError supplies the message.
            throw ContractException(
                buildErrorMessage(
                    stage = stageTest,
                    message = "Test execution failed: ${describeError(error)}",
                    hint = "Check target service availability and test baseUrl settings."
                )
            )
        }
        callback(formatStageMessage(stageTest, "All configured tests completed"))
    }

    /**
     * The block is launched in taskRegistry under id before the event is published. The caller
     * suspends until the block's result is available.
     */
    private suspend fun <T> awaitEvent(
        id: String,
        event: ProcEvent,
        block: suspend () -> T,
    ): T {
        val deferred = studio.taskRegistry.runAsync(id, block)
        studio.eventBus.add(event)
        return deferred.await()
    }

    /**
     * Port precedence is the entry's port, then a port taken from its baseUrl, then 0.
     * MockServerConfig.validate checks the result against portRange before any spec-type handling.
     */
    private fun toMockServers(
        ralraroConfig: RalraroConfig,
        specEntries: List<SpecificationSourceEntry>
    ): List<ApiConfig> = specEntries.map { entry ->
        val specPath = entry.specFile
        val computedPort = entry.port ?: entry.baseUrl?.let { extractPort(it) } ?: 0

        MockServerConfig(specPath.path, computedPort).validate(portRange).fold(
            onSuccess = { valid ->
                val specType = requireSpecType(specPath)
                val asyncControlOptions = if (specType == SpecType.ASYNC_API) {
                    // Control options are read only for AsyncAPI specs. For other types they stay
                    // null, and asyncPort becomes 0.
                    AsyncControlOptions.from(ralraroConfig, specPath)
                } else {
                    null
                }

                val asyncPort = asyncControlOptions?.controlServer?.port ?: 0
                if (MockRoutes.isPortOutOfRange(asyncPort, portRange)) {
                    // The async control port is range-checked even for non-async specs, where it
                    // is 0.
                    throw ContractException(
                        buildErrorMessage(
                            stageConfig,
                            "Port $asyncPort is outside allowed range $portRange",
                            "Use a port within the configured $portRange."
                        )
                    )
                }
                if (MockRoutes.isPortOutOfRange(valid.port, portRange)) {
                    throw ContractException(
                        buildErrorMessage(
                            stageConfig,
                            "Port ${valid.port} is outside allowed range $portRange",
                            "Use a port within the configured $portRange."
                        )
                    )
                }

                when (specType) {
                    SpecType.OPENAPI -> OpenApiConfig(specPath, valid.port)
                    SpecType.SOAP -> SoapApiConfig(delegate = OpenApiConfig(specPath, valid.port))
                    // AsyncAPI mocks use the control-server port instead of valid.port. The flag
                    // is true only when a control server is configured.
                    SpecType.ASYNC_API -> AsyncApiConfig(specPath, asyncPort, asyncControlOptions?.controlServer != null)
                    else -> throw ContractException(
                        buildErrorMessage(
                            stageConfig,
                            "Arazzo mock execution via config is not supported",
                            "Remove unsupported consumes entries or use supported spec types."
                        )
                    )
                }
            },
            onFailure = { error ->
                throw ContractException(
                    buildErrorMessage(
                        stageConfig,
                        "Invalid mock configuration for ${entry.specPathInConfig}: ${error.message ?: "unknown error"}",
                        "Check mock entries and configured ports."
                    )
                )
            }
        )
    }

    /**
     * The name must equal one of the supported config names exactly, using a case-sensitive
     * comparison; the directory part of the path is not checked.
     */
    private fun checkConfigFileName(file: File) {
        if (!NetworkFileUtils.supportedConfigFileNames().contains(file.name)) {
            throw ContractException(
                buildErrorMessage(
                    stageConfig,
                    "Only Ralraro config files can be executed: ${NetworkFileUtils.supportedConfigFileNames().joinToString(", ")}",
                    "Rename the file to one of the supported config names."
                )
            )
        }
    }

    /**
     * Session id "s1" with file /work/ralraro.yaml gives "s1::/work/ralraro.yaml". The canonical
     * path makes different relative paths to the same file share one key.
     */
    private fun buildExecutionKey(file: File): String {
        return "$sessionId::${file.canonicalPath}"
    }

    /**
     * formatStageMessage("READY", "Mock ready: a.yaml") returns "[READY] Mock ready: a.yaml".
     */
    private fun formatStageMessage(stage: String, message: String): String {
        return "[$stage] $message"
    }

    /**
     * buildErrorMessage("MOCK", "Start failed", "Check port") returns "[ERROR][MOCK] Start failed
     * Check: Check port". A null or blank hint leaves out the " Check: " part.
     */
    private fun buildErrorMessage(stage: String, message: String, hint: String? = null): String {
        return buildString {
            append("[ERROR][")
            append(stage)
            append("] ")
            append(message)
            if (!hint.isNullOrBlank()) {
                append(" Check: ")
                append(hint)
            }
        }
    }

    private fun describeError(error: Throwable): String {
        // Uses the message when there is one, otherwise the class's simple name (for example
        // "IllegalStateException"), otherwise "unknown error" for classes without a simple name,
        // such as anonymous ones.
        return error.message ?: error::class.simpleName ?: "unknown error"
    }
}
