package io.ralraro.studio.internal.core.studio.session

import io.ktor.server.application.ApplicationCall
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ralraro.studio.internal.core.studio.dto.RalraroSession

/**
 * Reads the RalraroSession of a call.
 *
 * findSession: Use when the session is optional.
 * Returns null if not found. Caller decides what "not logged in" means.
 *
 * requireSession: Use when the endpoint requires authentication.
 * Throws an exception when there is no session.
 */
object SessionAccessor {

    /**
     * Any missing session becomes a generic Exception with a fixed message, never null.
     */
    fun requireSession(call: ApplicationCall): RalraroSession {
        return findSession(call)
            ?: throw Exception("You are not logged in.")
    }

    fun findSession(call: ApplicationCall): RalraroSession? {
        // Ktor returns null when the call carries no RalraroSession, which is what makes the
        // session optional here.
        return call.sessions.get<RalraroSession>()
    }
}
