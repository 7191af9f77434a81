/*
 * Turns workflow mock hook callbacks into data events for one session, including coverage for each
 * hit. onEvent builds a representation from the workflow and step and records it with the shared
 * coverage listener. It then notifies registered listeners and publishes a server event with the
 * coverage and result. onDiagram stores the diagram under this eventId and flow name before
 * announcing it by name. All emission is launched on an IO scope, and clear sends an END event.
 */
package io.ralraro.studio.internal.core.studio.mock.listener

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockDiagramEvent
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * When no list is passed, the listeners start in a new empty list. A list passed in is the one
 * that addListener adds to.
 */
class WorkflowMockListener(
    private val eventId: String,
    private val sseService: EventPublisher,
    private val diagramRegistry: FileStore,
    private val coverageListener: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf()
) : WorkFlowMockHook, SseEventPublisher {

    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { encodeDefaults = true }

    override fun getChannelName(): String = eventId
    fun addListener(listener: (MockData, DataRepresentation) -> Unit) { listeners.add(listener) }

    override fun onEvent(event: WorkflowMockEvent) {
        val dataRepresentation = DataRepresentation.ArazzoApiDataRepresentation(workflow = event.workflow, step = event.step)
        // Recording happens before the event is built, so the reported coverage already includes
        // this hit when it matches a scenario.
        val coveragePercentage = coverageListener.recordHit(dataRepresentation)
        val serverEvent = ArazzoMockServerEvent(
            coverage = coveragePercentage,
            workflow = event.workflow,
            step = event.step,
            remark = if (event.stubResult == TestResult.MissingInSpec) {
                CoverageStatus.MISSING_IN_SPEC.value
            } else {
                CoverageStatus.COVERED.value
            },
            result = if (event.stubResult == TestResult.MissingInSpec) "Failed" else event.stubResult.name
        )
        // Listeners run on the calling thread before publish; an exception from one stops the
        // remaining listeners and the publish.
        listeners.forEach { it(MockData(event, event.stubResult), dataRepresentation) }
        publish(StudioEvent(eventId, EventType.DATA, json.encodeToString(ArazzoMockServerEvent.serializer(), serverEvent)))
    }

    override fun onDiagram(flowName: String, diagram: String) {
        // The final identity lambda passes the diagram text to writeEntry unchanged.
        diagramRegistry.writeEntry(eventId, flowName, diagram) { it }
        val diagramEvent = ArazzoMockDiagramEvent(name = flowName)
        publish(StudioEvent(eventId, EventType.DATA, json.encodeToString(ArazzoMockDiagramEvent.serializer(), diagramEvent)))
    }


    /**
     * Returns at once; the emit runs later on the IO scope.
     */
    override fun publish(event: StudioEvent) {
        scope.launch { sseService.emit(sessionId, event) }
    }

    /**
     * Only announces the end with "Mock stopped"; coverage state in the listener is left as it is.
     */
    override fun clear() {
        scope.launch { sseService.emit(sessionId, StudioEvent(eventId, EventType.END, "Mock stopped")) }
    }
}
