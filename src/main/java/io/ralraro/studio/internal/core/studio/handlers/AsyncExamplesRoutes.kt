/*
 * Serves HTTP endpoints that list, read, validate, rewrite and delete async example files
 * belonging to a spec file. Every handler follows the same path: gather inputs, pass the spec path
 * through validateSpecFile and unwrapOrContractException, resolve the session for the current
 * call, then delegate to its asyncExampleService and reply with a DTO. The session is looked up on
 * each request, so no state is held in these routes.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleContentResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesDeleteRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesDeleteResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesListResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesUpdateRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesUpdateResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesValidateRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesValidateResponse
import io.ralraro.studio.internal.core.studio.session.SessionContexts.resolveSession
import java.io.File

/**
 * Mounts the handlers under the /async/examples prefix, so the bare get serves /async/examples and
 * the others serve paths such as /async/examples/validate.
 */
fun Route.registerAsyncExampleRoutes() {
    route("/async/examples") {
        defineAsyncExampleRoutes()
    }
}

private fun Route.defineAsyncExampleRoutes() {
    get {
        // GET handlers read their inputs from request parameters; a missing specFile stops the
        // request with a ContractException before any file or session access.
        val specFilePath = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        val specFile = validateSpecFile(File(specFilePath)).unwrapOrContractException()
        // The response pairs the example items with the operations loaded from the same checked
        // spec file.
        val exampleFiles = resolveSession(this).asyncExampleService.loadExampleItems(specFile)
        val patternGroups = resolveSession(this).asyncExampleService.loadExampleOperations(specFile)
        call.respond(AsyncExamplesListResponse(exampleFiles, patternGroups))
    }

    get("/content") {
        val specFilePath = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        // filePath is required here besides specFile, and is wrapped as a File exactly as given.
        val filePath = call.parameters["filePath"] ?: throw ContractException("filePath is missing")
        val specFile = validateSpecFile(File(specFilePath)).unwrapOrContractException()
        val content: AsyncExampleContentResponse = resolveSession(this).asyncExampleService.readExampleContent(specFile, File(filePath))
        call.respond(content)
    }

    post("/validate") {
        // POST handlers take their inputs from a body decoded into the request DTO instead of from
        // parameters.
        val request = call.receive<AsyncExamplesValidateRequest>()
        val specFile = validateSpecFile(File(request.specFile)).unwrapOrContractException()
        // Example paths become File objects in request order; an empty list is passed on
        // unchanged.
        val exampleFiles = request.exampleFiles.map { File(it) }
        val results = resolveSession(this).asyncExampleService.validateExamples(specFile, exampleFiles)
        call.respond(AsyncExamplesValidateResponse(results))
    }

    post("/update") {
        val request = call.receive<AsyncExamplesUpdateRequest>()
        val specFile = validateSpecFile(File(request.specFile)).unwrapOrContractException()
        resolveSession(this).asyncExampleService.writeExampleContent(specFile, File(request.filePath), request.content)
        // The fixed "success" reply is sent only after writeExampleContent returns without
        // throwing.
        call.respond(AsyncExamplesUpdateResponse("success"))
    }

    post("/delete") {
        val request = call.receive<AsyncExamplesDeleteRequest>()
        val specFile = validateSpecFile(File(request.specFile)).unwrapOrContractException()
        val exampleFiles = request.exampleFiles.map { File(it) }
        resolveSession(this).asyncExampleService.deleteExamples(specFile, exampleFiles)
        call.respond(AsyncExamplesDeleteResponse("success"))
    }
}
