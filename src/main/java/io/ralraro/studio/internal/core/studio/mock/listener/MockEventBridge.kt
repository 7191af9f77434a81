/*
 * Turns each mock response into a SOAP coverage event for the studio. onRespond picks the
 * operation from the matched scenario, or else from the request path and SOAPAction header. It
 * records coverage in the tracker and a hit in coverageListener, then runs the registered
 * listeners synchronously. Finally it hands the JSON event to publish, which emits it on a
 * background coroutine. The tracker and listener list are shared across all calls, and clear sends
 * an END event on the same channel.
 */
package io.ralraro.studio.internal.core.studio.mock.listener

import io.ralraro.core.BreadCrumb
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import io.ralraro.studio.internal.core.studio.coverage.CoverageTracker
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.SoapMockServerEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Relays each mock response to the studio: builds a SOAP event with hit count and coverage,
 * notifies registered listeners, then publishes it on the channel named by mockId.
 */
class MockEventBridge(
    private val mockId: String,
    private val eventPublisher: EventPublisher,
    private val coverageListener: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf(),
) : MockEventListener, SseEventPublisher {

    /**
     * One tracker instance is kept for the bridge's lifetime and reused by every onRespond call
     * that has both a scenario and a response.
     */
    private val coverageChecker = CoverageTracker.ofMismatch()
    /**
     * publish and clear launch on this scope, so onRespond returns before the event is actually
     * emitted.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * With encodeDefaults, fields of SoapMockServerEvent left at their default values are still
     * written into the JSON payload.
     */
    private val json = Json {
        encodeDefaults = true
    }

    /**
     * Listeners run synchronously inside onRespond, in registration order, before the event is
     * published.
     */
    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onRespond(data: MockEvent) {

        // Requests to Ralraro's own internal endpoints are not reported
        val isInternalPath = (data.request.path ?: "").startsWith("/_ralraro/")
        if (isInternalPath)
            return

        val requestPath = data.request.path ?: "Unknown"
        val scenario = data.scenario
        val response = data.response
        // The header name is matched ignoring case; for a value of "urn:Add" with quotes, trimming
        // and removeSurrounding yield urn:Add.
        val soapAction = data.request.headers.findHeaderIgnoreCase(BreadCrumb.SOAP_ACTION.value)?.trim()?.removeSurrounding("\"") ?: "Unknown"
        // The scenario-derived DTO wins; if there is no scenario or from returns null, the request
        // path stands in as the port.
        val soapDto = (if(scenario != null)  SoapOperationDTO.from(scenario) else null) ?:
            SoapOperationDTO(
                port = requestPath,
                soapAction = soapAction
            )

        val dataRepresentation =
            DataRepresentation.SoapApiDataRepresentation(soapDto.port, soapDto.soapAction)

        // Coverage is recorded only when both scenario and response exist; otherwise the event is
        // marked as not matching, with the MISSING_IN_SPEC remark.
        val (isCovered, coveredValue) = if (scenario != null && response != null) {
            coverageChecker.recordScenario(scenario, response)
        } else {
            Pair(false, CoverageStatus.MISSING_IN_SPEC.value)

        }

        // MissingInSpec is shown to the studio as "Failed"; every other result uses its enum name
        // unchanged.
        val mockResult = if (data.stubResult == TestResult.MissingInSpec) {
            "Failed"
        } else {
            data.stubResult.name
        }

        // A hit is recorded for every non-internal request, matched or not, and the returned value
        // becomes the event's coverage field.
        val coveragePercentage = coverageListener.recordHit(dataRepresentation)

        val sseDto = SoapMockServerEvent(
            coverage = coveragePercentage,
            port = soapDto.port,
            soapAction = soapDto.soapAction,
            matches = isCovered,
            remark = coveredValue,
            result = mockResult
        )

        // An exception thrown by a listener propagates out of onRespond, and the event is then not
        // published.
        for (listener in listeners) {
            listener.invoke(MockData(data, data.stubResult), dataRepresentation)
        }

        publish(
            StudioEvent(
                id = mockId,
                event = EventType.DATA,
                data = json.encodeToString(
                    SoapMockServerEvent.serializer(),
                    sseDto
                )
            )
        )
    }


    /**
     * Fire-and-forget: emission to the session happens on the IO scope, and any failure there is
     * not seen by the caller.
     */
    override fun publish(event: StudioEvent) {
        scope.launch {
            eventPublisher.emit(sessionId, event)
        }
    }

    /**
     * The END event carries the same id as the data events, so the client can close that mock's
     * channel.
     */
    override fun clear() {
        scope.launch {
            eventPublisher.emit(
                sessionId,
                StudioEvent(
                    id = mockId,
                    event = EventType.END,
                    data = "Mock stopped"
                )
            )
        }
    }

    /**
     * The channel name equals mockId, matching the id stamped on every event this bridge emits.
     */
    override fun getChannelName(): String {
        return mockId
    }

    /**
     * If several keys differ only by case, the first entry in the map's iteration order is
     * returned.
     */
    private fun Map<String, String>.findHeaderIgnoreCase(name: String): String? =
        this.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
