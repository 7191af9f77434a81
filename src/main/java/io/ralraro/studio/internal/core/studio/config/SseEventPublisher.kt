/*
 * Contract for publishing studio events, clearing, and naming the event channel.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.events.StudioEvent

interface SseEventPublisher {
    fun publish(event: StudioEvent)
    fun clear()
    fun getChannelName(): String
}
