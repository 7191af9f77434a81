package io.ralraro.studio.internal.core.studio.events

data class StudioEvent(
    val id: String,
    val event: EventType,
    val data: String
) {
    /**
     * Renders the event as a server-sent event frame, with a blank line ending the frame; each
     * line of a multi-line payload gets its own data field.
     */
    override fun toString(): String =
        "event: ${event.value}\nid: $id\n" + data.lines().joinToString("\n") { "data: $it" } + "\n\n"
}
