/*
 * Routes session activity two ways: studio events are emitted on a shared flow tagged with their
 * session id, and process events go into a ProcEventBuffer. An END studio event is also recorded
 * in that buffer as a finished test-mode process event, carrying the caller's request id and pass
 * flag.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.spec.ProcEventBuffer
import io.ralraro.studio.internal.core.studio.spec.RunMode

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventPublisher(private val eventSink: ProcEventBuffer) {
    /**
     * With replay at zero and 1000 extra slots, emit suspends only when subscribers fall 1000
     * events behind; with no subscribers, events are dropped.
     */
    private val mutableEvents = MutableSharedFlow<SessionSpecific<StudioEvent>>(
        extraBufferCapacity = 1000
    )

    val sharedEvents: SharedFlow<SessionSpecific<StudioEvent>> = mutableEvents.asSharedFlow()

    // Process events go to the session's buffer, which forwards them to the subscribers.
    fun publish(event: ProcEvent) = eventSink.add(event)

    /**
     * requestId and passed only take effect for END events.
     */
    suspend fun emit(sessionId: String, event: StudioEvent, requestId: String? = null, passed: Boolean = false) {
        mutableEvents.emit(SessionSpecific(sessionId, event))
        // An END event is also recorded as a finished test process event
        if (event.event == EventType.END) eventSink.add(
            ProcEvent(
                RunMode.TEST,
                requestId,
                event.id,
                true,
                null,
                null,
                null,
                null,
                null,
                false,
                passed
            )
        )
    }
}
