/*
 * Serves GET /sse as a text/event-stream that forwards events from the resolved session's shared
 * flow to this caller. Events are skipped when the call identity is empty or the event has no
 * value for it. A failed write is logged at debug level and cancels the surrounding scope, which
 * ends the stream.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.util.cio.ChannelWriteException
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.session.resolveSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

fun Route.registerSse() {
    get("/sse") {
        // isActive is checked only when an event arrives, so an idle stream stays open until the
        // next event or a failed write.
        call.respondTextWriter(ContentType.Text.EventStream, HttpStatusCode.OK) {
            // Stream session events for this caller until the request scope is no longer active
            resolveSession().messageSender.sharedEvents
                .takeWhile { isActive }
                .collect { sessionEvent ->
                    if (CallIdentity.resolve(call).isEmpty()) return@collect
                    val studioEvent =
                        sessionEvent.valueFor(CallIdentity.resolve(call)) ?: return@collect
                    // runCatching also catches cancellation, so it is logged and handled here
                    // instead of propagating.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            write(studioEvent.toString())
                            // Flushing after each event sends it to the client at once rather than
                            // leaving it in the writer's buffer.
                            flush()
                        }
                    }.onFailure { err ->
                        when (err) {
                            is CancellationException, is ChannelWriteException -> logger.debug("SSE stream closed")
                            else -> {
                                logger.debug("Error writing to SSE stream:")
                                logger.debug(err)
                            }
                        }
                        // After this, the next takeWhile check sees the scope inactive and
                        // collection stops.
                        cancel("SSE stream closed", err)
                    }
                }
        }
    }
}
