package io.ralraro.studio.internal.core.studio.session

import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.StudioSession

/**
 * Per-call extensions that resolve the session state for a request or websocket.
 */

/**
 * Resolve the domain state that belongs to the current HTTP request.
 */
fun PipelineContext<Unit, ApplicationCall>.resolveSession(): StudioSession {
    // The same call identity always maps to the same registry entry, so state persists across
    // requests.
    return SessionRegistry.getSession(CallIdentity.resolve(context))
}

/**
 * Resolve the domain state that belongs to the current websocket session.
 */
fun DefaultWebSocketServerSession.resolveSession(): StudioSession {
    // Websockets resolve through their upgrade call, sharing state with that user's HTTP requests.
    return SessionRegistry.getSession(CallIdentity.resolve(call))
}

/**
 * Resolve the identity view of the current HTTP request.
 * User name and user ID are available through the returned session object.
 */
fun PipelineContext<Unit, ApplicationCall>.resolveSessionInfo(): SessionInfo {
    // Returns the registry's extended session, giving access to user name and ID without the
    // services.
    return SessionRegistry.getSessionInfo(CallIdentity.resolve(context))
}

object SessionContexts {
    fun resolveSession(context: PipelineContext<Unit, ApplicationCall>): StudioSession = context.resolveSession()
    fun resolveSessionInfo(context: PipelineContext<Unit, ApplicationCall>): SessionInfo = context.resolveSessionInfo()
}
