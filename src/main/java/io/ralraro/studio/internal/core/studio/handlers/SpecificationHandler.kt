/*
 * Serves one specification file's contents: it reads the file path from the "specification"
 * parameter and a required body listing data representations, validates the file, then branches on
 * its detected spec type. Each branch asks the resolved session or StudioRoutes for that type's
 * view of the file and responds with it: an OpenAPI spec, AsyncAPI test operations or channels,
 * Arazzo workflow metadata, or SOAP operations.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File
import kotlin.reflect.typeOf

internal object SpecificationHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.invokeCoroutine(it: Unit) {
        val specPath = call.parameters["specification"]
            ?: throw ContractException("Specification is missing")
        // A missing or null body fails here with a content-transform error, even for spec types
        // that never read it, so every caller must send a list, which may be empty.
        val dataRepresentations = call.receiveNullable<List<DataRepresentation>>()
            ?: throw CannotTransformContentToTypeException(typeOf<List<DataRepresentation>>())
        // Validation runs before any type-specific work, so no branch receives an unchecked path.
        val specFile = StudioRoutes.validateSpecFile(File(specPath)).unwrapOrContractException()
        when (specFile.requireSpecType()) {
            SpecType.OPENAPI -> {
                val target = call.parameters["target"]
                // Only the OpenAPI entries of the body are kept, and the optional "target"
                // parameter is passed on as it is, possibly null.
                val openApiData = dataRepresentations.filterIsInstance<DataRepresentation.OpenApiDataRepresentation>()
                val openApiSpec = SessionContexts.resolveSession(this).contractTestService
                    .loadOpenApiSpec(specFile, SessionContexts.resolveSession(this).loadConfig(), openApiData, target)
                call.respond(openApiSpec)
            }

            SpecType.ASYNC_API -> {
                // For AsyncAPI, "target" is required: when it is absent the handler replies 400
                // and returns without reading the file.
                val target = call.parameters["target"].apply {
                    if (this == null) {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Target should be either 'test' or 'mock' for AsyncAPI specType but actual is '$this'")
                        return
                    }
                }

                // Any value other than exactly "test", including "mock" or an unexpected string,
                // takes the channels branch.
                if (target == "test") {
                    val testOperations = StudioRoutes.asyncTestOperations(specFile)
                    call.respond(testOperations)
                } else {
                    val testOperations = StudioRoutes.asyncChannels(specFile)
                    call.respond(testOperations)
                }
            }

            SpecType.ARAZZO -> {
                val arazzoSpec = SessionContexts.resolveSession(this).workflowTestRunner.workflowMetadata(specFile)
                call.respond(arazzoSpec)
            }

            SpecType.SOAP -> {
                val soapOperations = SessionContexts.resolveSession(this).contractTestService.loadSoapOperations(specFile)
                call.respond(soapOperations)
            }
        }
    }
}

/**
 * Route entry point that enters the object's scope so its extension function can run on this
 * pipeline context.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.specificationHandler() =
    with(SpecificationHandler) { invokeCoroutine(Unit) }
