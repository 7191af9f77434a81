/*
 * Exposes two routes under /task that start or stop a task in the current session's task registry.
 * Both check that the id is registered and throw ContractException if it is not, before they call
 * start or stop. Stopping also emits an END event to the caller.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.dto.TaskRequest
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.session.resolveSession
import kotlin.reflect.typeOf

internal fun Route.taskRoutes() {
    route("/task") {
        post("/start") {
            // A null body raises the same exception type Ktor uses when content cannot be
            // converted to TaskRequest.
            val request = call.receiveNullable<TaskRequest>() ?: throw CannotTransformContentToTypeException(typeOf<TaskRequest>())
            if (!resolveSession().taskRegistry.isRegistered(request.id)) throw ContractException("No task with id ${request.id} found")
            resolveSession().taskRegistry.start(request.id)
            call.respond(HttpStatusCode.OK)
        }
        delete("/{eventId}") {
            // specPath is optional and passed to emit as is, even when absent.
            val specPath = call.parameters["specPath"]
            val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
            if (!resolveSession().taskRegistry.isRegistered(eventId)) throw ContractException("Invalid Event ID, task does not exist")
            resolveSession().taskRegistry.stop(eventId)
            // The END event reuses the stopped task's id, tying the halt message to that task.
            resolveSession().messageSender.emit(
                CallIdentity.resolve(call),
                StudioEvent(
                    id = eventId,
                    event = EventType.END,
                    data = "Execution halted by user"
                ),
                specPath
            )
            call.respond(HttpStatusCode.OK)
        }
    }
}
