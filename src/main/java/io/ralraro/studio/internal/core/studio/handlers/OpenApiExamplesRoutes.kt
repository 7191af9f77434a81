package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesDeleteRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesImportRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesPartializeRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesValidateRequest
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import java.io.File

/**
 * All example routes sit under this one prefix, so the handlers declare only their suffixes.
 */
fun Route.registerOpenApiExampleRoutes() {
    route("/openapi/examples") { defineRoutes() }
}

/**
 * Defines OpenAPI example management routes scoped to `/openapi/examples`.
 *
 * ## GET `/openapi/examples`
 * Fetch example(s) for a given OpenAPI spec.
 * **Query params:** `specFile`
 * **Response:** `OpenApiExamplesListResponse`
 *
 * ## GET `/openapi/examples/content`
 * Get content of a specific example file for a given OpenAPI spec.
 * **Query params:** `specFile`, `filePath`
 * **Response:** `OpenApiExamplesContentResponse`
 *
 * ## POST `/openapi/examples/generate`
 * Generate new example(s) for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesGenerateRequest`
 * **Response:** `OpenApiExamplesGenerateResponse`
 *
 * ## POST `/openapi/examples/validate`
 * Validate the content of an example file for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesValidateRequest`
 * **Response:** `OpenApiExamplesValidateResponse`
 *
 * ## POST `/openapi/examples/import`
 * Import existing example(s).
 * **Payload:** `OpenApiExamplesImportRequest`
 * **Response:** `OpenApiExamplesImportResponse`
 *
 * ## POST `/openapi/examples/update`
 * Update the content of an example file for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesUpdateRequest`
 * **Response:** `OpenApiExamplesUpdateResponse`
 *
 * ## POST `/openapi/examples/fix`
 * Fix the content of an example file for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesFixRequest`
 * **Response:** `OpenApiExamplesFixResponse`
 *
 * ## POST `/openapi/examples/partialize`
 * Partialize the content of an example file for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesPartializeRequest`
 * **Response:** `OpenApiExamplesPartializeResponse`
 *
 * ## POST `/openapi/examples/delete`
 * Delete example file(s) for a given OpenAPI spec.
 * **Payload:** `OpenApiExamplesDeleteRequest`
 * **Response:** `OpenApiExamplesDeleteResponse`
 */
private fun Route.defineRoutes() {
    get {
        // A missing query parameter is thrown as a ContractException rather than being answered
        // directly.
        val specFilePath = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        // Every handler checks the spec before asking the session for anything, so a rejected spec
        // never reaches the examples service.
        val specFile = validateOpenApiFile(File(specFilePath)).unwrapOrContractException()
        // Only listing and generation get the session working directory as their output location.
        val sessionOutputDirPath = File(SessionContexts.resolveSession(this).workingDirectory)
        val response = SessionContexts.resolveSession(this).openApiExamplesService.listExamples(specFile, SessionContexts.resolveSession(this).loadConfig(), sessionOutputDirPath)
        call.respond(response)
    }

    get("/content") {
        val specFilePath = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        // filePath is required, but it is passed to the service as given and is not run through
        // the OpenAPI check.
        val filePath = call.parameters["filePath"] ?: throw ContractException("filePath is missing")
        val specFile = validateOpenApiFile(File(specFilePath)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.readExampleContent(specFile, SessionContexts.resolveSession(this).loadConfig(), File(filePath))
        call.respond(response)
    }

    post("/generate") {
        // The body must deserialize to the request type before the spec path inside it can be
        // checked.
        val payload = call.receive<OpenApiExamplesGenerateRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val sessionOutputDirPath = File(SessionContexts.resolveSession(this).workingDirectory)
        val response = SessionContexts.resolveSession(this).openApiExamplesService.generateExamples(specFile, payload, SessionContexts.resolveSession(this).loadConfig(), sessionOutputDirPath)
        call.respond(response)
    }

    post("/validate") {
        val payload = call.receive<OpenApiExamplesValidateRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.validateExample(specFile, File(payload.exampleFile), SessionContexts.resolveSession(this).loadConfig())
        call.respond(response)
    }

    post("/update") {
        val payload = call.receive<OpenApiExamplesUpdateRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.updateExample(specFile, SessionContexts.resolveSession(this).loadConfig(), File(payload.exampleFile), payload.exampleContent)
        call.respond(response)
    }

    post("/fix") {
        val payload = call.receive<OpenApiExamplesFixRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.fixExample(specFile, payload, SessionContexts.resolveSession(this).loadConfig())
        call.respond(response)
    }

    post("/partialize") {
        val payload = call.receive<OpenApiExamplesPartializeRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.partializeExample(specFile, SessionContexts.resolveSession(this).loadConfig(), File(payload.exampleFile))
        call.respond(response)
    }

    post("/import") {
        val payload = call.receive<OpenApiExamplesImportRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val response = SessionContexts.resolveSession(this).openApiExamplesService.importExamples(specFile, SessionContexts.resolveSession(this).loadConfig())
        call.respond(response)
    }

    post("/delete") {
        val payload = call.receive<OpenApiExamplesDeleteRequest>()
        val specFile = validateOpenApiFile(File(payload.specFile)).unwrapOrContractException()
        val examplesService = SessionContexts.resolveSession(this).openApiExamplesService
        val ralraroConfig = SessionContexts.resolveSession(this).loadConfig()
        // Each path is wrapped as given, and an empty list is passed through as an empty list.
        val exampleFiles = payload.exampleFiles.map { File(it) }
        val response = examplesService.deleteExamples(specFile, ralraroConfig, exampleFiles)
        call.respond(response)
    }
}

// Accepts only existing files with an OpenAPI extension whose top-level object has the OpenAPI key
private fun validateOpenApiFile(file: File): ReturnValue<File> {
    // The checks run from cheapest to costliest, and the file is read only after its existence,
    // kind and extension have passed.
    if (!file.exists()) return HasFailure("File does not exist")
    // Directories are refused here even if their name ends in an OpenAPI extension.
    if (!file.isFile || !OPENAPI_FILE_EXTENSIONS.contains(file.extension)) return HasFailure("Not a file or does not have an OpenAPI extension")
    // Reading and parsing run inside runCatching, so an unreadable or unparsable file comes back
    // as HasException instead of escaping the route. The explicit type argument lets the HasValue
    // and HasFailure branches share the type ReturnValue<File>.
    return runCatching<ReturnValue<File>> {
        val fileContent = file.readValue()
        if (fileContent !is JSONObjectValue) {
            // A top-level value that is not an object, such as a list, is thrown on purpose. It
            // ends up as HasException whose message names the expected and actual types.
            throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${fileContent::class.simpleName}")
        }
        // A parsed object without the OpenAPI key gives a plain HasFailure, not an exception, so
        // other spec types are turned away with a clear message.
        if (fileContent.jsonObject.containsKey(SpecType.OPENAPI.value)) HasValue(file)
        else HasFailure("Only OpenAPI specifications are supported")
    }.getOrElse { HasException(it) }
}
