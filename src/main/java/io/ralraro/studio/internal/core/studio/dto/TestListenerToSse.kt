/*
 * Turns test-run callbacks into JSON-encoded StudioEvents and pushes them to an EventPublisher for
 * one session. onEndpointApis fills endpointsSet, and onActuatorApis reads it to drop actuator
 * APIs that the spec already declares, so that filtering only works once endpoint data has
 * arrived. Each test result bumps testCount, updates the coverage tracker, is published to the
 * TestDataSink and is then emitted. onEnd and getErrorIfAny pass that count to the detector, which
 * builds any prerequisite error from the failures it has recorded. Every emit blocks until the
 * publisher returns.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.utilities.Decision
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.asynctests.ErrorCollectingListener
import io.ralraro.studio.internal.core.studio.asynctests.RecordCollector
import io.ralraro.studio.internal.core.studio.asynctests.TestDataSink
import io.ralraro.studio.internal.core.studio.coverage.CoverageTracker
import io.ralraro.studio.internal.core.studio.coverage.PrerequisiteErrorProvider
import io.ralraro.test.API
import io.ralraro.test.ContractTest
import io.ralraro.test.TestSkipReason
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * eventId becomes the id of every event, and specPath and hydrate go unchanged into each emit
 * call.
 */
class TestListenerToSse(
    private val eventId: String,
    private val specPath: String,
    private val sessionId: String,
    private val sseService: EventPublisher,
    private val detector: ErrorCollectingListener,
    private val contractTestDumper: TestDataSink,
    private val hydrate: Boolean = false,
    private val excludedPaths: List<String> = emptyList(),
    private val fixtureExecutionCollector: RecordCollector
) : PrerequisiteErrorProvider, TestReportListener {
    /**
     * Only onTestResult increments this, so the value handed to the detector is the number of
     * results received so far.
     */
    private val testCount = AtomicInteger(0)
    /**
     * With encodeDefaults on, DTO properties left at their default values are still written to the
     * JSON.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Stays empty until onEndpointApis runs, and while it is empty onActuatorApis filters nothing
     * out against the spec.
     */
    private val endpointsSet = mutableSetOf<ApiDTO>()
    private val actuatorSet = mutableSetOf<API>()
    private var actuatorEnabled = false
    /**
     * Initialized in onEndpointApis with both included and excluded endpoints, and then used by
     * onTestResult to produce each result's remark.
     */
    private val operationRemarkTracker = CoverageTracker.ofNotImplemented()

    override fun onActuator(enabled: Boolean) {
        this.actuatorEnabled = enabled
        val actuatorEvent = ActuatorEvent(enabled = enabled)
        val event = StudioEvent(
            id = eventId,
            event = EventType.DATA,
            data = json.encodeToString(actuatorEvent)
        )
        emitEvent(event)
    }

    override fun onActuatorApis(apisNotExcluded: List<API>, apisExcluded: List<API>) {
        actuatorSet.addAll(apisNotExcluded + apisExcluded)
        val specApiSet = endpointsSet.map { API(it.method, it.path) }.toSet()
        // An actuator API is kept only if it equals no spec method/path pair and its path is not
        // listed in excludedPaths. For example, if the spec has GET /health and the actuator
        // reports GET /health and GET /info, only /info is reported as missing unless "/info" is
        // in excludedPaths.
        val included = apisNotExcluded
            .minus(specApiSet)
            .map { EndpointDTO(it) }
            .filterNot { it.path in excludedPaths }

        // Drop excluded actuator endpoints that are already known from the spec
        val excluded = apisExcluded.map { EndpointDTO(it) }
            .filterNot { actuatorEndpoint ->
                endpointsSet.any { it.path == actuatorEndpoint.path && it.method == actuatorEndpoint.method }
            }

        val endpointEvent = ActuatorEndpointsEvent(missing = included, excluded = excluded)
        val event = StudioEvent(
            id = eventId,
            event = EventType.DATA,
            data = json.encodeToString(endpointEvent)
        )
        emitEvent(event)
    }

    override fun onEndpointApis(
        endpointsNotExcluded: List<Endpoint>,
        endpointsExcluded: List<Endpoint>
    ) {
        val allEndpoints = endpointsNotExcluded + endpointsExcluded
        val allApis = allEndpoints.map { ApiDTO(it) }
        // The tracker gets excluded endpoints as well, so a result for an excluded operation can
        // still get a remark.
        operationRemarkTracker.initialize(allEndpoints)
        endpointsSet.addAll(allApis)
        val included = endpointsNotExcluded
            .map { EndpointDTO(it) }

        val excluded = endpointsExcluded
            .map { EndpointDTO(it) }

        val event = EndpointEvent(endpoints = included, excluded = excluded)
        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(event)
            )
        )
    }

    override fun onPathCoverageCalculated(path: String, pathCoverage: Int) {
        // The path is converted with the same helper used for test decision and result events.
        val pathCoverageEvent = CoverageHitEvent(group = path.convertPathParameterStyle(), coverage = pathCoverage)
        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(pathCoverageEvent)
            )
        )
    }

    override fun onGovernance(result: Result) {
        detector.recordFailure(result)
    }

    override fun onTestDecision(decision: Decision<out ContractTest, Scenario>) {
        // Only skipped scenarios produce a decision event. Skips whose main reason is EXCLUDED are
        // dropped without any event.
        if (decision !is Decision.Skip) return
        if (decision.reasoning.mainReason == TestSkipReason.EXCLUDED) return

        val scenario = decision.context
        val testRepresentation = DataRepresentation.from(
            path = scenario.path.convertPathParameterStyle(),
            method = scenario.method,
            status = scenario.status,
            requestContentType = scenario.requestContentType,
            responseContentType = scenario.responseContentType
        )

        val event = TestDecisionEvent(
            representation = testRepresentation,
            ruleViolationReport = decision.reasoning.toRuleViolationReport()
        )
        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(event)
            )
        )
    }

    override fun onTestResult(result: TestExecutionResult) {
        // The count goes up before anything else, so a result is counted even if a later step
        // throws.
        testCount.incrementAndGet()

        val testRepresentationPath = result.scenario.path.convertPathParameterStyle()
        val testRepresentationMethod = result.scenario.method
        val statusCode = result.scenario.status

        // The outcome is sent as the enum constant's name string.
        val testResult = result.testRecord.result.name
        // Records the result in the coverage tracker, and the remark it returns is sent along with
        // the event.
        val remark = operationRemarkTracker.recordTestResult(result.testRecord)

        val requestContentType = result.scenario.requestContentType
        val responseContentType = result.scenario.responseContentType
        val matchesResponseIdentifiers = result.testRecord.matchesResponseIdentifiers
        val operationQualifiers = result.testRecord.operationQualifiers()

        // Each result event stands for one execution of one scenario, with a fixed coverage of 100
        // and an exercised count of 1.
        val event = TestResultEvent(
            coverage = 100,
            path = testRepresentationPath,
            method = testRepresentationMethod,
            response = statusCode,
            exercised = 1,
            result = testResult,
            remark = remark,
            requestContentType = requestContentType,
            responseContentType = responseContentType,
            matches = matchesResponseIdentifiers,
            operationQualifiers = operationQualifiers
        )

        // The dump key comes from the event just built, so stored test data is keyed by the same
        // path, method and status that clients receive.
        val logRepresentation = DataRepresentation.from(event)
        contractTestDumper.publish(
            runId = eventId,
            operationKey = logRepresentation,
            testData = TestData(result),
            session = fixtureExecutionCollector
        )

        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(event)
            )
        )
    }


    /**
     * This callback has no effect here. Completion is signalled only from onEnd.
     */
    override fun onTestsComplete() { }

    override fun onEnd() {
        // Any prerequisite error is emitted before the END event.
        val error = detector.buildPrerequisiteError(testCount.get())
        // A null error means the detector found nothing to report, and only the END event follows.
        if (error != null) {
            emitEvent(
                StudioEvent(
                    id = eventId,
                    event = EventType.ERROR,
                    data = json.encodeToString(error)
                )
            )
        }

        // END is always emitted last, even after an ERROR event, and its data is a plain string
        // rather than JSON.
        emitEvent(
            StudioEvent(
                id = this.eventId,
                event = EventType.END,
                data = "Tests complete"
            )
        )
    }

    override fun onCoverageCalculated(coverage: Int, absoluteCoverage: Int) {
        val coverageEvent = CoverageEvent(coverage = coverage, absoluteCoverage = absoluteCoverage)
        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(coverageEvent)
            )
        )
    }

    override fun onExampleErrors(resultsBySpecFile: Map<String, Result>) {
        // If the example results yield no error, nothing is emitted. Unlike the error sent from
        // onEnd, this one goes out as a DATA event.
        val error = PrerequisiteErrorEvent.fromTestExampleErrors(resultsBySpecFile) ?: return
        emitEvent(
            StudioEvent(
                id = eventId,
                event = EventType.DATA,
                data = json.encodeToString(error)
            )
        )
    }

    /**
     * Emits before returning, so events reach the publisher in the order the callbacks ran.
     */
    private fun emitEvent(event: StudioEvent) {
        // runBlocking holds the calling thread until emit finishes, and any exception from emit
        // reaches the callback's caller.
        runBlocking {
            sseService.emit(sessionId, event, specPath, hydrate)
        }
    }

    override fun getErrorIfAny(): PrerequisiteErrorEvent? {
        // The error is rebuilt from the current count on every call, so calling this before onEnd
        // reflects only the results received so far.
        return detector.buildPrerequisiteError(testCount.get())
    }

}
