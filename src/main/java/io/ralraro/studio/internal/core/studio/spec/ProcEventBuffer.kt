/*
 * Holds process events in a concurrent deque and passes each stored event to the optional
 * listener. An event with a non-null id replaces any stored event with that id. Events with a null
 * id are always appended. snapshot copies the current contents.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import java.util.concurrent.ConcurrentLinkedDeque

class ProcEventBuffer {

    private val events = ConcurrentLinkedDeque<ProcEvent>()
    var listener: ((ProcEvent) -> Unit)? = null

    fun add(event: ProcEvent) {
        // Replacing an event moves it to the tail, so snapshot order follows the latest update.
        event.id?.let { id -> events.removeIf { it.id == id } }
        events.add(event)
        listener?.invoke(event)
    }

    // Stores the event flagged as removed, replacing any earlier event with the same id
    fun put(event: ProcEvent) {
        val normalized = if (event.remove) event else event.copy(remove = true)
        normalized.id?.let { id -> events.removeIf { it.id == id } }
        events.add(normalized)
        listener?.invoke(normalized)
    }

    fun snapshot(): List<ProcEvent> = events.toList()
}
