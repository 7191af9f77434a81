/*
 * Relays each async mock event to the studio session. For every event it records a coverage hit,
 * runs the registered listeners and publishes a JSON data event tagged with mockId. If the event
 * carries a reply topic, it finds a matching scenario on that channel and repeats those three
 * steps for the reply. All emissions, including the end-of-mock notice from clear, go through
 * fire-and-forget launches to sessionId.
 */
package io.ralraro.studio.internal.core.studio.mock.listener

import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.AsyncMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * The listeners list is kept as passed, so a caller-supplied list is the same list that
 * addListener later appends to.
 */
class AsyncMockRelay(
    private val mockId: String,
    private val eventPublisher: EventPublisher,
    private val coverageListener: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf()
) : AsyncMockListener, SseEventPublisher {
    /**
     * Publishing is fire-and-forget on IO coroutines, so events from separate calls may reach the
     * publisher in any order.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * With encodeDefaults set, properties that still hold their default values are written into
     * the JSON.
     */
    private val json = Json { configureJson() }

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onEvent(event: AsyncMockEvent) {
        val baseRepresentation = DataRepresentation.from(event)
        val matchedBase = coverageListener.recordHit(baseRepresentation)
        // The mapping is the same for every event: MissingInSpec gives result "Failed" with remark
        // MISSING_IN_SPEC. Any other stubResult gives its enum name with remark COVERED.
        val coverageStatus =
            if (event.stubResult == TestResult.MissingInSpec) CoverageStatus.MISSING_IN_SPEC else CoverageStatus.COVERED
        val testResult = if (event.stubResult == TestResult.MissingInSpec) "Failed" else event.stubResult.name

        val baseData = AsyncMockServerEvent(
            result = testResult,
            coverage = matchedBase,
            operation = event.channelDto.operation(),
            channel = event.channelDto.channelAddress,
            action = event.channelDto.action.value,
            remark = coverageStatus.value,
        )

        // Listeners run synchronously, before the publish is launched. An exception thrown by one
        // listener stops the remaining listeners, the base publish and the reply handling.
        this.listeners.forEach { it(MockData(event, event.stubResult), baseRepresentation) }

        publish(StudioEvent(this.mockId, EventType.DATA, json.encodeToString(AsyncMockServerEvent.serializer(), baseData)))

        // A null, empty or blank topic such as "  " skips the reply step, so only the base event
        // is reported.
        val replyTopic = event.response?.topic?.takeIf { it.isNotBlank() }
        if (replyTopic != null) {
            // Prefer a send operation on the reply channel, else any scenario on that channel
            val replyRepresentation =
                coverageListener.findScenario { matchesSendOnChannel(replyTopic, it) }
                    ?: coverageListener.findScenario { matchesChannel(replyTopic, it) }
                    ?: return

            // A found scenario that is not an AsyncApiDataRepresentation also ends the method
            // without a reply event.
            val replyRepresentationApi = replyRepresentation as? DataRepresentation.AsyncApiDataRepresentation ?: return

            val replyMatched = coverageListener.recordHit(replyRepresentationApi)
            // The reply event always reports "Success" and COVERED, whatever the incoming event's
            // stubResult was.
            val replyData = AsyncMockServerEvent(
                result = "Success",
                coverage = replyMatched,
                operation = replyRepresentationApi.operation,
                channel = replyRepresentationApi.channel,
                action = replyRepresentationApi.action,
                remark = CoverageStatus.COVERED.value,
            )

            // Listeners see the original event's MockData paired with the reply representation.
            this.listeners.forEach { it(MockData(event, event.stubResult), replyRepresentationApi) }

            publish(StudioEvent(this.mockId, EventType.DATA, json.encodeToString(AsyncMockServerEvent.serializer(), replyData)))
        }
    }

    /**
     * Both channel and action must equal exactly (case-sensitive string comparison). Non-AsyncApi
     * representations never match.
     */
    private fun matchesSendOnChannel(channel: String, representation: DataRepresentation): Boolean {
        val apiRepresentation = representation as? DataRepresentation.AsyncApiDataRepresentation ?: return false
        return apiRepresentation.channel == channel && apiRepresentation.action == AsyncActionType.SEND.value
    }

    private fun matchesChannel(channel: String, representation: DataRepresentation): Boolean {
        val apiRepresentation = representation as? DataRepresentation.AsyncApiDataRepresentation ?: return false
        return apiRepresentation.channel == channel
    }

    /**
     * Returns at once, and emission failures surface only inside the launched coroutine.
     */
    override fun publish(event: StudioEvent) {
        scope.launch { eventPublisher.emit(sessionId, event) }
    }

    /**
     * Does not reset listeners or coverage. It only emits an END event carrying the text "Mock
     * stopped".
     */
    override fun clear() {
        scope.launch { eventPublisher.emit(sessionId, StudioEvent(mockId, EventType.END, "Mock stopped")) }
    }

    override fun getChannelName(): String {
        return mockId
    }

    private fun JsonBuilder.configureJson() {
        encodeDefaults = true
    }
}
