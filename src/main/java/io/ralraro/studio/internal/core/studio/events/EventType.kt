/*
 * Event kinds, each paired with the lowercase name used when it is sent.
 */
package io.ralraro.studio.internal.core.studio.events

enum class EventType(val value: String) {
    DATA("data"),
    END("end"),
    ERROR("error")
}
