/*
 * Runs AsyncAPI contract tests for one spec file through the JUnit Platform launcher and stores
 * each test's result in a file store, grouped by run id and operation key. runTests opens a
 * session through SessionRunner. runAsyncTests checks the spec type, counts operations and builds
 * a listener tied to the event publisher; the listener's onTest callback goes to reportResult. It
 * then passes the listener, work directory, spec and filters to `a`, deletes stored data for the
 * selected operations and executes. reportResult turns each result into TestData and appends it
 * under an "operation|channel|action" key, which loadTestData later reads with the same key
 * format.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.g.j
import io.ralraro.async.a.i.a.c
import io.ralraro.async.a.j.b
import io.ralraro.async.a.k.d.a
import io.ralraro.async.api.AsyncTestFilters
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.AsyncTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncTestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.LauncherDiscoveryRequest
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.launcher.listeners.TestExecutionSummary
import java.io.File

/**
 * `stopped` goes only to TaskStopListener, together with the run id, for each execution.
 */
class AsyncTestRunner(
    private val eventHub: EventPublisher,
    private val dataStore: FileStore,
    private val sessionId: String,
    private val workDir: String,
    private val stopped: KeyMatcher
) {
    /**
     * Returns true only when the launcher summary shows zero failed tests. Setup or execution
     * errors come back as ContractException. persistTestData is passed to the listener as
     * `hydrate`.
     */
    fun runTests(runId: String, request: AsyncTestRequest, persistTestData: Boolean = false): Boolean = SessionRunner.useSession { session ->
        runAsyncTests(request, runId, persistTestData, session)
    }

    private fun runAsyncTests(
        request: AsyncTestRequest,
        runId: String,
        persistTestData: Boolean,
        session: RecordCollector
    ): Boolean {
        val specFile = File(request.path)
        // Any spec type other than ASYNC_API is rejected before `a` receives any configuration.
        if (specFile.requireSpecType() != SpecType.ASYNC_API) throw ContractException("Only AsyncAPI specifications are supported")

        // Counts distinct fI values, not operations. Operations that share one fI across groups
        // count once.
        val totalTests = countDistinctOperations(specFile)

        // The onTest callback runs reportResult for each result. Every result therefore reaches
        // the file store under this runId.
        val listener = AsyncTestListenerToSse(
            eventId = runId,
            sseService = eventHub,
            sessionId = sessionId,
            specPath = request.path,
            totalOperations = totalTests,
            hydrate = persistTestData,
            onTest = { result -> reportResult(runId, result, session) }
        )

        try {
            a.iL()
            a.c(listener)
            a.Y(workDir)
            a.C(listOf(specFile))
            // Each selection and each exclusion becomes a key whose action set holds exactly one
            // action.
            val includeFilter = request.selections.map { OperationKeys.toOperationKey(it) }
            val excludeFilter = request.exclusions.map { OperationKeys.toOperationKey(it) }
            a.b(AsyncTestFilters(include = includeFilter, exclude = excludeFilter))
            // Only the selected operations lose their stored entries, and this happens before any
            // test runs, so appends from this run do not mix with older data. With empty
            // selections nothing is deleted.
            deleteTestData(runId, request.selections)
            val testExecutionSummary = executeTests(runId)
            // Only failed tests make this false. Aborted or skipped tests do not.
            return testExecutionSummary.testsFailedCount == 0L
        } catch (e: Exception) {
            // A null message falls back to a generic text, so the event and the rethrown exception
            // never carry null.
            val errorMessage = e.message ?: "Failed to run async tests"

            // Emit error and end events before re-throwing
            CoroutineScope(Dispatchers.IO).launch {
                // The ERROR and END events are emitted in that order inside one coroutine. launch
                // does not block, so the throw below can happen before either event is sent.
                val errorEvent = StudioEvent(
                    id = runId,
                    event = EventType.ERROR,
                    data = Json.encodeToString(
                        PrerequisiteErrorEvent(
                            title = "Async tests could not run",
                            details = errorMessage
                        )
                    )
                )
                eventHub.emit(sessionId, errorEvent, request.path)
                val endEvent = StudioEvent(id = runId, event = EventType.END, data = "Tests complete")
                eventHub.emit(sessionId, endEvent, request.path)
            }
            // Only the message is carried over into the new ContractException.
            throw ContractException(errorMessage)
        } finally {
            // Runs after success, failure or exception. It gives the listener to `a.d` and null to
            // the same `a.b` and `a.C` setters that received the filters and spec list above.
            a.d(listener)
            a.b(null)
            a.C(null)
        }
    }

    companion object {
        /**
         * Used as the reader callback for readEntry. It decodes the whole file as a JSON list, and
         * a JSON null yields null.
         */
        private fun readTestDataFile(file: File): MutableList<TestData>? {
            return Json.decodeFromString<MutableList<TestData>?>(file.readText())
        }

        private fun serializeTestData(testData: TestData): String {
            return Json.encodeToString(testData)
        }
    }

    /**
     * Builds the key exactly as reportResult does, so it returns what that method appended for
     * this run.
     */
    fun loadTestData(runId: String, request: AsyncTestDataRequest): MutableList<TestData>? {
        val key = joinOperationKey(
            operation = request.operation,
            channel = request.channel,
            action = request.action
        )

        return dataStore.readEntry(runId, key, ::readTestDataFile)
    }

    private fun deleteTestData(runId: String, selections: List<AsyncTestDataRequest>) {
        selections.forEach { request ->
            val key = joinOperationKey(
                operation = request.operation,
                channel = request.channel,
                action = request.action
            )
            dataStore.removeEntry(runId, key)
        }
    }

    /**
     * Selects the single test class `j` for discovery. The summary and stop listeners are
     * registered before execute, and the summary is read only after execute returns.
     */
    private fun executeTests(runId: String): TestExecutionSummary {
        val launcher = LauncherFactory.create()
        val request: LauncherDiscoveryRequest = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(io.ralraro.async.a.a.j::class.java))
            .build()

        val summaryListener = SummaryGeneratingListener()
        launcher.discover(request)
        launcher.registerTestExecutionListeners(summaryListener)
        launcher.registerTestExecutionListeners(TaskStopListener(runId, stopped))
        launcher.execute(request)
        return summaryListener.summary
    }

    private fun reportResult(runId: String, testResult: io.ralraro.async.a.h.b.c, session: RecordCollector) {
        val operationGroup = testResult.ec().eN()
        // Success only when ex() returns exactly true. Both false and null map to Failed.
        val outcome = TestResult.Success.takeIf { testResult.eb().ex() == true } ?: TestResult.Failed
        // An empty report falls back to a generated text naming the outcome.
        val message = testResult.eb().ey().takeIf { it.isNotEmpty() } ?: "${testResult.ef()} has ${if (outcome == TestResult.Success) "SUCCEEDED" else "FAILED"}"

        // The request and response lists each hold at most one element. They are empty when the
        // message or the operation group part is null.
        val testData = TestData(
            name = testResult.ef(),
            result = outcome,
            details = message,
            issues = testResult.eb().eA().toIssues(),
            time = testResult.ea().dX(),
            request = listOfNotNull(
                toIOData(testResult.eb().er(), operationGroup.fX(), testResult.ec().eO())
            ),
            response = listOfNotNull(
                toIOData(testResult.eb().es(), operationGroup.fY(), testResult.ec().eO())
            )
        )

        // The session's exchanges are split into a before part and an after part, and both are
        // merged into the TestData.
        val (beforeExchanges, afterExchanges) = session.partitionExchanges()
        val data = ExchangeMapper.toTestData(testData, beforeExchanges, afterExchanges)

        // The same data is appended once for each operation in the group. For example, a group of
        // two operations stores two copies under two keys.
        val operations = operationGroup.gl()
        operations.forEach { operation ->
            val verb = operation.fE().toString()
            val key = joinOperationKey(
                operation = operation.fI(),
                channel = operation.fJ(),
                action = verb
            )

            dataStore.appendEntry(runId, key, data, serialize = ::serializeTestData)
        }
    }

    /**
     * For example, "placeOrder", "orders", "send" yields "placeOrder|orders|send".
     */
    private fun joinOperationKey(
        operation: String,
        channel: String,
        action: String,
    ) = listOf(operation, channel, action).joinToString("|")

    /**
     * Reads the spec in TEST mode and gathers the operations of every group before counting.
     */
    private fun countDistinctOperations(file: File): Int {
        val specExecutionInfo = SpecExecutionInfo.from(file)
        val asyncSpecReader = b.a(specExecutionInfo, ExecutionMode.TEST)
        val asyncSpecModel = asyncSpecReader.hp()
        val filesWithConfig = asyncSpecReader.f(asyncSpecModel.c())
        val operationGroups = asyncSpecReader.c(filesWithConfig)

        val allOperations = mutableListOf<c>()
        operationGroups.forEach { group -> allOperations += group.gl() }

        // For example, operations with fI values "a1", "a1", "b2" count as 2.
        return allOperations.map { it.fI() }.toSet().size
    }

    /**
     * Returns null unless both the message and the operation are present. jsonValue comes from
     * fO(), and value wraps the parsed payload.
     */
    private fun toIOData(message: j?, operation: c?, resolver: Resolver): IOData? {
        if (message == null || operation == null) return null
        val value = message.a(operation.fO(), resolver)
        val parsed = parseValue(message, operation, resolver)
        return IOData(MessageValueDTO(value = message.a(payload = parsed), jsonValue = value))
    }

    private fun parseValue(message: j, operation: c, resolver: Resolver): Value? {
        // Without a payload pattern, the raw cI() value is returned as is. A null raw value
        // returns null.
        val payloadPattern = operation.fG().ct() ?: return message.cI()
        val rawValue = message.cI() ?: return null

        // First parses toString(), then falls back to toStringLiteral(), then to the raw value.
        // Parse errors never escape this method.
        return runCatching { payloadPattern.parse(rawValue.toString(), resolver) }
            .getOrElse { runCatching { payloadPattern.parse(rawValue.toStringLiteral(), resolver) }.getOrNull() ?: rawValue }
    }
}
