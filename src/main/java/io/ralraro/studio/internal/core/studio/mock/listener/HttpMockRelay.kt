/*
 * Relays each served HTTP mock response to the studio session. A request is described by its
 * matched scenario, falling back to the raw request and response. The relay gets a match flag and
 * remark from its private CoverageTracker and records a hit on the shared ApiCoverageListener. It
 * then runs the listeners and publishes a JSON data event tagged with mockId, using
 * fire-and-forget IO launches like the end notice from clear.
 */
package io.ralraro.studio.internal.core.studio.mock.listener

import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import io.ralraro.studio.internal.core.studio.coverage.CoverageTracker
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * The listeners list is stored as passed, so addListener appends to a caller-supplied list.
 */
class HttpMockRelay(
    private val mockId: String,
    private val eventPublisher: EventPublisher,
    private val coverageListener: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf()
) : MockEventListener, SseEventPublisher {
    private val json: Json = Json { configureJson() }
    /**
     * Emissions launch independently on IO, so their order at the publisher is not guaranteed.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Created once per relay and reused for every response this relay handles.
     */
    private val resultMatcher = CoverageTracker.ofMismatch()

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Requests under "/_ralraro/" are skipped entirely: no hit is recorded, no listener runs and
     * nothing is published.
     */
    override fun onRespond(mockData: MockEvent) {
        // Internal Ralraro endpoints are not reported
        if (mockData.request.path?.startsWith("/_ralraro/") == true) return
        val scenario = mockData.scenario
        val response = mockData.response
        // Each field prefers the scenario value, then the request or response, then an empty
        // string or 0. For example, with no scenario, request GET /pets and response status 404,
        // this yields "/pets", "GET", 404, null, null. If the response is also null, the status
        // becomes 0.
        val representation = DataRepresentation.from(
            scenario?.path ?: mockData.request.path.orEmpty(),
            scenario?.method ?: mockData.request.method.orEmpty(),
            scenario?.status ?: response?.status ?: 0,
            scenario?.requestContentType,
            scenario?.responseContentType
        )
        // When the scenario or response is missing, the tracker is not consulted and the result is
        // false with MISSING_IN_SPEC. Otherwise the tracker's returned pair supplies the matches
        // flag and the remark.
        val (partialSuccess, coverageStatus) = if (scenario == null || response == null) {
            false to CoverageStatus.MISSING_IN_SPEC.value
        } else {
            resultMatcher.recordScenario(scenario, response)
        }
        val event = MockServerEvent(
            result = if (mockData.stubResult == TestResult.MissingInSpec) "Failed" else mockData.stubResult.name,
            coverage = coverageListener.recordHit(representation),
            method = representation.method,
            path = representation.path,
            response = representation.response.toInt(),
            remark = coverageStatus,
            requestContentType = scenario?.requestContentType,
            responseContentType = scenario?.responseContentType,
            matches = partialSuccess
        )

        // Listeners run synchronously before publishing, and an exception from one prevents the
        // publish.
        this.listeners.forEach { it(MockData(mockData, mockData.stubResult), representation) }

        publish(StudioEvent(this.mockId, EventType.DATA, json.encodeToString(MockServerEvent.serializer(), event)))
    }

    override fun publish(event: StudioEvent) {
        scope.launch { eventPublisher.emit(sessionId, event) }
    }

    /**
     * Only emits an END event with "Mock stopped", and leaves the listeners and tracker unchanged.
     */
    override fun clear() {
        scope.launch { eventPublisher.emit(sessionId, StudioEvent(this@HttpMockRelay.mockId, EventType.END, "Mock stopped")) }
    }

    override fun getChannelName(): String {
        return mockId
    }

    /**
     * Fields holding their default values are still included in each encoded MockServerEvent.
     */
    private fun JsonBuilder.configureJson() {
        encodeDefaults = true
    }
}
