/*
 * Serves HTTP routes under /workflow for running, inspecting, generating, exporting and validating
 * Arazzo workflow specifications. A test run is started under a random event id and announced
 * through the session's message sender. The id is returned to the client, which then reads results
 * through /{eventId}, /{eventId}/contexts and /{eventId}/diagram. Generation, export and server
 * listing resolve a per-user base directory from the running mode and the given file. Validation
 * writes edited content to a temporary sibling file and deletes it afterwards, and request errors
 * are raised as ContractException.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.arazzo.external.flowToSpecification
import io.ralraro.arazzo.external.generateSkeletonMermaid
import io.ralraro.arazzo.external.generateWorkflow
import io.ralraro.arazzo.external.getWorkflowServers
import io.ralraro.arazzo.external.saveFlowToFile
import io.ralraro.arazzo.external.specificationToFlow
import io.ralraro.arazzo.external.validateArazzoSpecification
import io.ralraro.core.pattern.ContractException
import io.ralraro.stub.receiveText
import io.ralraro.studio.internal.settings.AppSettings
import io.ralraro.studio.internal.core.studio.session.resolveSession
import io.ralraro.studio.internal.core.studio.session.resolveSessionInfo
import io.ralraro.studio.internal.core.studio.spec.RunMode
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.relativePathFrom
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import io.ralraro.studio.internal.core.studio.dto.ArazzoGenerationResponse
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestRequest
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import java.io.File
import java.util.UUID

object WorkflowRoutes {
    /**
     * The file is not read here; it is only passed on as the root for resolving each user's base
     * directory.
     */
    fun Route.registerRoutes(file: File) {
        route("/workflow") {
            registerWorkflowRoutes(file)
        }
    }

    private fun Route.registerWorkflowRoutes(file: File) {
        post("/test") {
            val workflowTestRequest: WorkflowTestRequest = call.receive()
            val specFile = File(workflowTestRequest.path)
            val specFileInfo = StudioRoutes.validateSpecFile(specFile).value
            // The type comes from the validated file info, so a non-Arazzo spec is rejected before
            // any task is started or event published.
            val specType = requireSpecType(specFileInfo)
            if (specType != SpecType.ARAZZO) throw ContractException("Only Arazzo specifications are supported")

            // The same id keys the async task, the runner's stored results and the published
            // event, and the client uses it for the follow-up routes.
            val eventId = UUID.randomUUID().toString()
            resolveSession().taskRegistry.runAsync(eventId) {
                resolveSession().workflowTestRunner.runTest(eventId, workflowTestRequest)
            }
            resolveSession().messageSender
                .publish(ProcEvent(RunMode.TEST, specFileInfo.path, eventId))

            // The status is set explicitly, then the id is sent back wrapped in SseId.
            call.response.status(HttpStatusCode.OK)
            call.respond(SseId(id = eventId))
        }

        post("/{eventId}") {
            val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
            val workflowTestDataRequest = call.receive<WorkflowTestDataRequest>()

            // A null result from the runner becomes a ContractException that names both the id and
            // the request.
            val testData = resolveSession().workflowTestRunner.findTestData(eventId, workflowTestDataRequest)
                ?: throw ContractException("No test result found for event id $eventId and request $workflowTestDataRequest")

            call.response.status(HttpStatusCode.OK)
            call.respond(testData)
        }

        get("/{eventId}/contexts") {
            val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
            // Unlike test data, missing contexts are not an error: a null becomes an empty list
            // and the route still answers OK.
            val contexts = resolveSession().workflowTestRunner.findContexts(eventId).orEmpty()
            call.response.status(HttpStatusCode.OK)
            call.respond(contexts)
        }

        get("/{eventId}/diagram") {
            val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
            val diagramId = call.request.queryParameters["diagramId"] ?: throw ContractException("Diagram id is missing")

            // The entry is read as text through the lambda, and a null result means no diagram is
            // stored under that event and diagram id.
            val diagramText = resolveSession().repository
                .readEntry(eventId, diagramId) { it.readText() }
                ?: throw ContractException("No diagram found for event id $eventId and diagram id $diagramId")

            call.respondText(diagramText)
        }

        post("/generate") {
            val openApiSpecJson = call.receiveText()
            // The base directory depends on the running mode and the current user, so relative
            // paths resolve per user.
            val baseDirForRelativePath = AppSettings.runningMode.resolve(file, resolveSessionInfo().userIdentifier)
            // The body is turned into a specification, a workflow and extra examples are generated
            // from it, and both are converted back to flow JSON for the response.
            val arazzoSpec = flowToSpecification(openApiSpecJson, baseDirForRelativePath).specification
            val (workflowContent, additionalExamples) = generateWorkflow(arazzoSpec, baseDirForRelativePath)
            val flowJsonString = specificationToFlow(workflowContent, additionalExamples, baseDirForRelativePath)
            call.respondText(flowJsonString, ContentType.Application.Json)
        }

        post("/export") {
            val flowJson = call.receiveText()
            val baseDirForRelativePath = AppSettings.runningMode.resolve(file, resolveSessionInfo().userIdentifier)
            // The response carries the canonical path of the saved file, not its content.
            val arazzoFile = saveFlowToFile(flowJson, baseDirForRelativePath)
            call.respond(ArazzoGenerationResponse(arazzoFile.canonicalPath))
        }

        get("/diagram") {
            val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
            val specFile = File(specPath)
            // Here the type is read straight from the given path, without the validateSpecFile
            // step used by /test and /validate.
            val specType = requireSpecType(specFile)
            if (specType != SpecType.ARAZZO) throw ContractException("Only Arazzo specifications are supported")
            val mermaidText = generateSkeletonMermaid(specFile)
            call.respond(mermaidText)
        }

        get("/input") {
            val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
            val specFile = File(specPath)
            // The input file sits beside the spec and takes its base name, so orders.yaml pairs
            // with orders_input.json.
            val inputFile = File(specPath).resolveSibling(specFile.nameWithoutExtension + "_input.json")
            if (!inputFile.exists()) throw ContractException("Input file not found: ${inputFile.canonicalPath}")
            call.response.status(HttpStatusCode.OK)
            // Only the input file's path is returned, not its content.
            call.respond(inputFile.canonicalPath)
        }

        post("/validate") {
            val updatedSpecification = call.receive<UpdatedSpecification>()
            val specFile = File(updatedSpecification.path)
            // The value is not used; the call is kept for the checks it makes on the original
            // path.
            StudioRoutes.validateSpecFile(specFile).value
            val inputFile = File(specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json").path)
            if (!inputFile.exists()) throw ContractException("Input file not found: ${inputFile.path}")

            val specFileNameWithoutExtension = File(updatedSpecification.path).nameWithoutExtension
            // The edited content is validated from a temporary sibling file that is removed afterwards
            val tempSpecFile = specFile.resolveSibling("${specFileNameWithoutExtension}_validate.yaml")

            try {
                // The temporary file is recorded with the watcher before it is written, and again
                // in finally before it is deleted.
                resolveSession().specWatcher.recordEvent(tempSpecFile)
                tempSpecFile.writeText(updatedSpecification.content)

                // throwOnFailure turns a failed result into an exception, so the OK response is
                // reached only on success.
                validateArazzoSpecification(tempSpecFile, inputFile).throwOnFailure()
                call.respond(HttpStatusCode.OK)
            } finally {
                resolveSession().specWatcher.recordEvent(tempSpecFile)
                tempSpecFile.delete()
            }
        }

        get("/servers") {
            val specFile = File(call.parameters["specPath"] ?: throw ContractException("Specification is missing"))
            val workflowData = getWorkflowServers(specFile, null)
            val baseDirForRelativePath = AppSettings.runningMode.resolve(file, resolveSessionInfo().userIdentifier)
            val mapper = ObjectMapper()

            // Each server pair (a, b) becomes the two-item list [a, b], and each path is given
            // both as a canonical path and relative to the user's base directory.
            val responseData = workflowData.map { workflowServer ->
                mapOf(
                    "name" to workflowServer.apiName,
                    "path" to workflowServer.specFile.canonicalPath,
                    "relativePath" to workflowServer.specFile.relativePathFrom(baseDirForRelativePath),
                    "servers" to workflowServer.servers.map(Pair<String, String>::toList)
                )
            }

            // The list of maps is serialized with a new ObjectMapper and sent as JSON text.
            val json = mapper.writeValueAsString(responseData)
            call.respondText(json, ContentType.Application.Json)
        }
    }
}
