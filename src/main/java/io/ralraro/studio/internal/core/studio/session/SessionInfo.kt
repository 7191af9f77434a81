package io.ralraro.studio.internal.core.studio.session

/**
 * Identity view of a session; renew() marks it active again.
 */
interface SessionInfo {
    val userIdentifier: String
    val name: String
    fun renew()

    // Other names callers use for the key of the user's work directory.
    val sessionName: String get() = userIdentifier
    fun parameters(): String = userIdentifier
    fun sessionKey(): String = userIdentifier
    fun userName(): String = userIdentifier
    fun workspace(): String = userIdentifier
    fun sessionId(): String = userIdentifier
}
