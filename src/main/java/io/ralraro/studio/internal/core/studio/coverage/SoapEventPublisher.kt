/*
 * Turns test-run callbacks for a SOAP specification into JSON studio events and sends each one to
 * the event publisher under a fixed session and spec path. Endpoint callbacks fill
 * knownSoapOperations and initialize the coverage tracker. The actuator API callback reads that
 * set to split paths into missing and excluded operations, so its output depends on onEndpointApis
 * having run before it. Each test result increments an atomic counter, asks the coverage tracker
 * for a remark and hands test data to the repository. Governance failures collected by the
 * listener become a prerequisite error from that counter, either on demand or in onEnd just before
 * the END event.
 */
package io.ralraro.studio.internal.core.studio.coverage

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.utilities.Decision
import io.ralraro.studio.internal.core.studio.asynctests.ErrorCollectingListener
import io.ralraro.studio.internal.core.studio.asynctests.RecordCollector
import io.ralraro.studio.internal.core.studio.asynctests.TestDataSink
import io.ralraro.studio.internal.core.studio.dto.ActuatorEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageHitEvent
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation.SoapApiDataRepresentation
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.soap.SoapActuatorEndpoint
import io.ralraro.studio.internal.core.studio.dto.soap.SoapEndpointEvent
import io.ralraro.studio.internal.core.studio.dto.soap.SoapTestDecisionEvent
import io.ralraro.studio.internal.core.studio.dto.soap.SoapTestResult
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.test.API
import io.ralraro.test.ContractTest
import io.ralraro.test.TestSkipReason
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicInteger

class SoapEventPublisher(
    private val studioId: String,
    private val specPath: String,
    private val sessionId: String,
    private val eventSender: EventPublisher,
    private val governanceHandler: ErrorCollectingListener,
    private val testDataRepository: TestDataSink,
    private val persistEvents: Boolean = false,
    private val recordCollector: RecordCollector,
) : PrerequisiteErrorProvider, TestReportListener {
    /**
     * Incremented by every onTestResult call and read when building the prerequisite error.
     * AtomicInteger keeps increments from concurrent callers from being lost.
     */
    private val executedTestCount = AtomicInteger(0)
    /**
     * With encodeDefaults, properties still at their default values are written into the JSON
     * instead of being omitted, so consumers always receive every field.
     */
    private val json =
        Json {
            encodeDefaults = true
        }

    private var actuatorEnabled: Boolean = false

    // Track known SOAP operations (port + action) for actuator events.
    private val knownSoapOperations: MutableSet<SoapOperationDTO> = mutableSetOf()
    private val knownApiPaths: MutableSet<String> = mutableSetOf()

    companion object {
        // Fallback SOAP action used when an action is null, blank or only quotes and a slash, and
        // the action given to operations built only from API paths.
        const val UNKNOWN_PLACEHOLDER = "Unknown"
    }

    override fun onActuator(enabled: Boolean) {
        actuatorEnabled = enabled
        publish(
            StudioEvent(
                studioId,
                EventType.DATA,
                json.encodeToString(ActuatorEvent(enabled = enabled)),
            ),
        )
    }

    override fun onActuatorApis(
        apisNotExcluded: List<API>,
        apisExcluded: List<API>,
    ) {
        // Paths are converted with the same function that builds ports in onEndpointApis, so the
        // two can be compared by equality below.
        val allCovered = apisNotExcluded.map { convertPathParameterStyle(it.path) }
        val allExcluded = apisExcluded.map { convertPathParameterStyle(it.path) }
        knownApiPaths.addAll(allCovered + allExcluded)

        val knownPorts = knownSoapOperations.map { op -> op.port }.toSet()
        // For example, covered paths "/ws/a" and "/ws/b" with only port "/ws/a" known yield
        // missing = [("/ws/b", "Unknown")]. If no endpoints are known yet, every covered path is
        // reported as missing.
        val apiCoverageOperations = allCovered.filterNot { it in knownPorts }.map { port -> SoapOperationDTO(port, UNKNOWN_PLACEHOLDER) }

        // Excluded paths are reported only when no known SOAP operation already uses that port.
        val excludedOperations =
            allExcluded
                .map { port -> SoapOperationDTO(port, UNKNOWN_PLACEHOLDER) }
                .filter { operation -> knownSoapOperations.none { it.port == operation.port } }

        publish(
            StudioEvent(
                studioId,
                EventType.DATA,
                json.encodeToString(
                    SoapActuatorEndpoint(
                        missing = apiCoverageOperations,
                        excluded = excludedOperations,
                    ),
                ),
            ),
        )
    }

    override fun onCoverageCalculated(
        coverage: Int,
        absoluteCoverage: Int,
    ) {
        publish(StudioEvent(studioId, EventType.DATA, json.encodeToString(CoverageEvent(coverage = coverage, absoluteCoverage = absoluteCoverage))))
    }

    override fun onEndpointApis(
        endpointsNotExcluded: List<Endpoint>,
        endpointsExcluded: List<Endpoint>,
    ) {
        val covered =
            endpointsNotExcluded.map { endpoint ->
                SoapOperationDTO(port = convertPathParameterStyle(endpoint.path), soapAction = normalizeSoapAction(endpoint.soapAction))
            }

        val excluded =
            endpointsExcluded.map { endpoint ->
                SoapOperationDTO(port = convertPathParameterStyle(endpoint.path), soapAction = normalizeSoapAction(endpoint.soapAction))
            }

        // The tracker receives excluded and non-excluded endpoints together, so it knows about
        // both.
        coverageTracker.initialize(endpointsNotExcluded + endpointsExcluded)
        knownSoapOperations.addAll(covered)
        knownSoapOperations.addAll(excluded)

        publish(
            StudioEvent(
                studioId,
                EventType.DATA,
                json.encodeToString(
                    SoapEndpointEvent(
                        endpoints = covered,
                        excluded = excluded,
                    ),
                ),
            ),
        )
    }

    override fun onPathCoverageCalculated(
        path: String,
        pathCoverage: Int,
    ) {
        // The path goes through the same conversion as ports elsewhere, so group values match port
        // values in endpoint and result events.
        publish(
            StudioEvent(
                studioId,
                EventType.DATA,
                json.encodeToString(CoverageHitEvent(group = convertPathParameterStyle(path), coverage = pathCoverage)),
            ),
        )
    }

    override fun onGovernance(result: Result) {
        // Failures only accumulate in the handler. They become an event later through
        // buildPrerequisiteError, in onEnd or getErrorIfAny.
        governanceHandler.recordFailure(result)
    }

    override fun onTestDecision(decision: Decision<ContractTest, Scenario>) {
        // Only tests skipped for a reason other than exclusion are reported here. Executed tests
        // arrive through onTestResult.
        if (decision !is Decision.Skip) return
        if (decision.reasoning.mainReason == TestSkipReason.EXCLUDED) return

        // The unescaped action is used as it is and is not passed through normalizeSoapAction.
        // Only a null action falls back to the placeholder.
        val dataRepresentation = DataRepresentation.soapFrom(decision.context, decision.context.soapActionUnescaped ?: UNKNOWN_PLACEHOLDER)
        val soapRuleViolationReport = SoapTestDecisionEvent(dataRepresentation, decision.reasoning.toRuleViolationReport())

        publish(StudioEvent(studioId, EventType.DATA, json.encodeToString(soapRuleViolationReport)))
    }

    override fun onTestResult(result: TestExecutionResult) {
        executedTestCount.incrementAndGet()

        // The header is looked up case-insensitively on the first request only. Because let is not
        // a safe call, normalizeSoapAction also receives null when the request or header is
        // missing, and returns the placeholder.
        val soapAction =
            result.request.firstOrNull()
                ?.headers
                ?.getCaseInsensitive(BreadCrumb.SOAP_ACTION.value)
                ?.value
                .let(::normalizeSoapAction)

        val dataRep = DataRepresentation.soapFrom(result.scenario, soapAction)
        val port = dataRep.port
        val action = dataRep.soapAction

        // The remark is computed while holding the tracker's lock, so results arriving on several
        // threads update the tracker one at a time.
        val testResult =
            SoapTestResult(
                coverage = 100,
                port = port,
                soapAction = action,
                result = result.testRecord.result.name,
                remark = synchronized(coverageTracker) { coverageTracker.recordTestResult(result.testRecord) },
                matches = result.testRecord.matchesResponseIdentifiers,
                operationQualifiers = result.testRecord.operationQualifiers(),
            )

        // Test data is handed to the repository before the result event is published.
        testDataRepository.publish(studioId, dataRep, TestData(result), recordCollector)

        publish(StudioEvent(studioId, EventType.DATA, json.encodeToString(testResult)))
    }

    override fun onTestsComplete() {}

    override fun onEnd() {
        // Any prerequisite error is sent as an ERROR event before END. Because publish blocks
        // until emit finishes, the sender receives it first.
        val error = governanceHandler.buildPrerequisiteError(executedTestCount.get())
        error?.let { publish(StudioEvent(studioId, EventType.ERROR, json.encodeToString(it))) }

        publish(StudioEvent(studioId, EventType.END, "Tests complete"))
    }

    override fun onExampleErrors(resultsBySpecFile: Map<String, Result>) {
        // A null return means the spec files had no example errors, and then nothing is published.
        val error = PrerequisiteErrorEvent.fromTestExampleErrors(resultsBySpecFile) ?: return
        publish(StudioEvent(studioId, EventType.DATA, json.encodeToString(error)))
    }

    /**
     * Emits before returning, so events reach the sender in the order the callbacks ran.
     */
    private fun publish(event: StudioEvent) {
        runBlocking {
            eventSender.emit(sessionId, event, specPath, persistEvents)
        }
    }

    /**
     * Trace: `  "/GetQuote" ` is trimmed, loses its surrounding quotes and its leading slash,
     * which gives GetQuote. Quotes are removed only when present at both ends. Null, blank input
     * or `"/"` ends up blank and becomes the placeholder.
     */
    private fun normalizeSoapAction(soapAction: String?): String =
        soapAction
            ?.trim()
            ?.removeSurrounding("\"")
            ?.removePrefix("/")
            ?.takeIf { it.isNotBlank() }
            ?: UNKNOWN_PLACEHOLDER

    /**
     * Uses the same count as onEnd, so a caller can check for the error before the run has ended.
     */
    override fun getErrorIfAny(): PrerequisiteErrorEvent? = governanceHandler.buildPrerequisiteError(executedTestCount.get())

    /**
     * Although declared last, it is initialized during construction with the other properties,
     * before any callback can use it.
     */
    private val coverageTracker: CoverageTracker = CoverageTracker.ofNotImplemented()
}
