package io.ralraro.studio.internal.core.studio.events

data class StudioEvent(
    val id: String,
    val event: EventType,
    val data: String
) {
    /**
     * Renders the event as a server-sent event frame, with a blank line ending the frame.
     */
    override fun toString(): String = """
        event: ${event.label()}
        id: $id
        data: $data
        """.trimIndent() + "\n\n"
}
