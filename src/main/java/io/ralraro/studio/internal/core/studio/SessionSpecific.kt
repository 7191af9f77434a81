/*
 * Ties a value to one session; valueFor returns it only for that id.
 */
package io.ralraro.studio.internal.core.studio

data class SessionSpecific<T>(
    private val sessionId: String,
    private val value: T
) {
    fun valueFor(sessionId: String): T? = when (sessionId) {
        this.sessionId -> this.value
        else -> null
    }
}
