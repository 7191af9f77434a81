/*
 * Registers POST routes to start a mock server, stop one and fetch recorded results for an event.
 * Each handler builds a fresh MockServerManager from the resolved session and caller identity.
 * Starting validates the received MockServerConfig, rejects a port outside the optional range with
 * 400, builds an ApiConfig matching the spec file's type and maps the manager's outcome to 200 or
 * 500. The result route throws ContractException instead of responding when the id or data is
 * missing.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.ArazzoApiConfig
import io.ralraro.studio.internal.core.studio.config.AsyncApiConfig
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.config.OpenApiConfig
import io.ralraro.studio.internal.core.studio.config.SoapApiConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.TaskRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

/**
 * The same portRange goes both to request validation and to the explicit range check inside the
 * start handler.
 */
fun Route.registerMockRoutes(portRange: String?) {
    startMockServer(portRange)
    stopMockServer()
    retrieveTestResult()
}

private fun Route.startMockServer(portRange: String?) = post("/start") {
    val sessionContext = SessionContexts.resolveSession(this)
    val timer = MockServerManager(sessionContext, CallIdentity.resolve(call))
    val request = call.receive<MockServerConfig>()

    request.validate(portRange).fold(
        onSuccess = {
            if (isPortOutOfRange(it.port, portRange)) {
                val message = MockStartResult.failure("Port ${it.port} is not within the allowed range $portRange")
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(message)
                // Returning from the post lambda stops the handler, so no mock is started after
                // the 400 response.
                return@post
            }
            val service = createService(it)
            timer.startMock(service).fold(
                {
                    call.response.status(HttpStatusCode.OK)
                    call.respond(it)
                },
                {
                    // A failed start becomes a 500 response whose message falls back to "Unknown
                    // error" when the exception has none.
                    val message = MockStartResult.failure(it.message ?: "Unknown error")
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(message)
                }
            )
        },
        onFailure = {
            val message = MockStartResult.failure(it.message ?: "Invalid configuration")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(message)
        }
    )
}

private fun Route.stopMockServer() = post("/stop") {
    val request = call.receive<TaskRequest>()
    val sessionContext = SessionContexts.resolveSession(this)
    val timer = MockServerManager(sessionContext, CallIdentity.resolve(call))
    // The stop outcome is only the manager's boolean, so every false result, whatever its cause,
    // is reported as no running server with 400.
    if (timer.stopMock(request.id)) {
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("success" to "Mock server stopped successfully"))
    } else {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("error" to "No mock server running"))
    }
}

private fun Route.retrieveTestResult() = post("/{eventId}") {
    val sessionContext = SessionContexts.resolveSession(this)
    val timer = MockServerManager(sessionContext, CallIdentity.resolve(call))
    // A missing path id throws rather than writing an error response here.
    val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
    val dataRepresentation = call.receive<DataRepresentation>()
    // A null from loadMockData becomes a ContractException naming both the event id and the
    // requested representation.
    val results = timer.loadMockData(eventId, dataRepresentation) ?: throw ContractException("No test result found for event id $eventId and request $dataRepresentation")

    call.response.status(HttpStatusCode.OK)
    call.respond(results)
}

private fun buildService(config: MockServerConfig): ApiConfig {
    val file = File(config.specPath)
    // The when has no else branch, so each SpecType value must be mapped here; SOAP wraps an
    // OpenApiConfig on the same file and port.
    val specType = file.requireSpecType()
    return when (specType) {
        SpecType.OPENAPI -> OpenApiConfig(file, config.port)
        SpecType.ASYNC_API -> AsyncApiConfig(file, config.port, config.inMemoryBroker, config.brokerType)
        // Null servers become an empty map, so ArazzoApiConfig never receives null.
        SpecType.ARAZZO -> ArazzoApiConfig(file, config.port, config.servers ?: emptyMap())
        SpecType.SOAP -> SoapApiConfig(OpenApiConfig(file, config.port))
    }
}

// portRange has the form "min-max"; without a range or with port 0 nothing is rejected.
internal fun isPortOutOfRange(port: Int, portRange: String?): Boolean = when {
    // Bounds are inclusive: "8000-8100" gives 8000..8100, so 8100 passes and 8101 is rejected.
    portRange != null && port != 0 -> portRange.split("-").map { it.toInt() }.let { range -> port !in range[0]..range[1] }
    else -> false
}

internal fun createService(config: MockServerConfig): ApiConfig {
    return buildService(config)
}

object MockRoutes {
    /**
     * The fully qualified name is needed because an unqualified call inside the object would
     * resolve to this member and recurse.
     */
    fun isPortOutOfRange(port: Int, portRange: String?) = io.ralraro.studio.internal.core.studio.handlers.isPortOutOfRange(port, portRange)
}
