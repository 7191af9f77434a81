/*
 * Bundles a session's id, user identity and services with a last-activity time that renew() resets
 * and isExpired() checks.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.mock.ExpiryChecker
import java.util.Date

/**
 * Because timestamp is declared in the body, equals, hashCode, toString and copy ignore it, and a
 * copy starts at the current time.
 */
data class SessionDetails(
    val sessionId: String,
    override val name: String,
    override val userIdentifier: String,
    val services: StudioSession
) : SessionInfo {

    // Last activity time; reset by renew()
    private var timestamp = Date()

    fun getTimestamp(): Date = timestamp

    fun setTimestamp(timestamp: Date) {
        this.timestamp = timestamp
    }

    override fun renew() {
        this.timestamp = Date()
    }

    fun isExpired(timeoutMillis: Long): Boolean {
        return ExpiryChecker.isExpired(timestamp, timeoutMillis)
    }
}
