/*
 * Sets up Ktor POST endpoints that start contract test runs for a spec file and then serve their
 * results. Each start route checks the spec file and its type, and picks a test id: previousTestId
 * when the client sends one, otherwise a random UUID. It then registers the run under that id in
 * the session's task registry, adds a ProcEvent to the session event bus and answers with the id
 * as an SseId. The follow-up routes take that id as the eventId path parameter. Sync runs go
 * through contractTestService and async runs through asyncTestRunner, both on the resolved
 * session.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.asynctests.OpenApiSpecEnricher
import io.ralraro.studio.internal.core.studio.dto.AsyncTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichRequest
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.RunMode
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File
import java.util.UUID

/**
 * setOf keeps insertion order, so the rejection message reads "Only OPENAPI AND SOAP
 * specifications are supported".
 */
private val supportedSpecTypes = setOf(SpecType.OPENAPI, SpecType.SOAP)

fun Route.registerTestRoutes() {
    route("/test") {
        registerSyncRoutes()
    }
    
    route("/async/test") {
        registerAsyncRoutes()
    }
}

private fun Route.registerSyncRoutes() {
    post {
        val request = call.receive<TestRequest>()
        validateBaseUrl(request.testBaseUrl)
        val spec = StudioRoutes.validateSpecFile(File(request.path)).value
        val specType = spec.requireSpecType()

        if (specType !in supportedSpecTypes) {
             throw ContractException("Only ${supportedSpecTypes.joinToString(" AND ")} specifications are supported")
        }

        // Reusing previousTestId registers a rerun under the id the client already holds.
        val testId = request.previousTestId ?: UUID.randomUUID().toString()
        // The test body runs inside taskRegistry.register, so isRegistered(testId) can report it
        // while the enrich route checks for a run in progress.
        val session = SessionContexts.resolveSession(this)
        session.taskRegistry.register(testId) {
            session.contractTestService.runTest(specType, testId, request)
        }
        // The event is added only after register returns, and the response is sent last.
        SessionContexts.resolveSession(this).eventBus.add(ProcEvent(RunMode.TEST, spec.path, testId))
        call.respond(HttpStatusCode.OK, SseId(testId))
    }

    post("/{eventId}") {
        // A missing path parameter ends the request with a ContractException instead of a
        // response.
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val request = call.receive<DataRepresentation>()
        // A null from loadTestData becomes a ContractException whose message names both the id and
        // the request.
        val result = SessionContexts.resolveSession(this).contractTestService.loadTestData(eventId, request) ?: throw ContractException("No test result found for event id $eventId and request $request")
        call.respond(HttpStatusCode.OK, result)
    }

    post("/enrich/{eventId}") {
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        // This guard runs before the body is received, so a registered run rejects the call
        // without reading the enrich payload.
        if (SessionContexts.resolveSession(this).taskRegistry.isRegistered(eventId)) {
            throw ContractException("Cannot enrich specification while tests are running")
        }
        val request = call.receive<OpenApiSpecEnrichRequest>()
        // A new enricher is built for each call around the session's contract test service.
        val response = OpenApiSpecEnricher(SessionContexts.resolveSession(this).contractTestService).enrich(eventId, request)
        call.respond(HttpStatusCode.OK, response)
    }
}

private fun Route.registerAsyncRoutes() {
    post {
        val request = call.receive<AsyncTestRequest>()
        val spec = StudioRoutes.validateSpecFile(File(request.path)).value
        val specType = spec.requireSpecType()

        // Only ASYNC_API passes here, and unlike the sync route no base URL is validated.
        if (specType != SpecType.ASYNC_API) {
            throw ContractException("Only AsyncAPI specifications are supported")
        }

        val testId = request.previousTestId ?: UUID.randomUUID().toString()
        val session = SessionContexts.resolveSession(this)
        session.taskRegistry.register(testId) {
            // No spec type is passed, because the runner here only ever receives AsyncAPI specs.
            session.asyncTestRunner.runTests(testId, request)
        }
        SessionContexts.resolveSession(this).eventBus.add(ProcEvent(RunMode.TEST, spec.path, testId))
        call.respond(HttpStatusCode.OK, SseId(testId))
    }

    post("/{eventId}") {
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val request = call.receive<AsyncTestDataRequest>()
        // This follows the same rule as the sync lookup: a null result is turned into a
        // ContractException.
        val result = SessionContexts.resolveSession(this).asyncTestRunner.loadTestData(eventId, request)
            ?: throw ContractException("No async test result found for event id $eventId and request $request")
        call.respond(HttpStatusCode.OK, result)
    }
}
