/*
 * Registers Ktor POST endpoints under /validate that check an OpenAPI spec, an Arazzo spec or an
 * Arazzo input document sent in the request body. Each handler answers 200 OK only when nothing
 * throws, so failures surface as exceptions. The Arazzo handler confines the path to the session's
 * working directory, pairs it with a sibling input file, and validates through a temporary sibling
 * YAML.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.arazzo.external.validateArazzoSpecification
import io.ralraro.arazzo.external.validateInputs
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.session.SessionContexts.resolveSession
import java.io.File

fun Route.registerValidateRoutes() {
    route("/validate") {
        registerPostRoutes()
    }
}

private fun Route.registerPostRoutes() {
    post("/openapi") {
        val specification = call.receive<UpdatedSpecification>()
        // The parsed result is discarded; parsing serves only as the check.
        OpenApiSpecification.fromYAML(specification.content, specification.path, lenientMode = true)
        call.respond(HttpStatusCode.OK)
    }

    post("/arazzo") {
        val specification = call.receive<UpdatedSpecification>()
        val file = File(specification.path)
        val workDirectory = File(resolveSession(this).workingDirectory)
        // Canonical paths are compared, so ".." segments cannot lead outside, and the work
        // directory itself is rejected.
        if (!file.isWithin(workDirectory)) {
            throw ContractException("Specification path is outside the work directory: ${specification.path}")
        }
        // For example, flows/pay.yaml is paired with flows/pay_input.json.
        val inputFile = file.resolveSibling("${file.nameWithoutExtension}_input.json")

        if (!inputFile.exists()) {
            throw ContractException("Input file not found: ${inputFile.path}")
        }

        // The content is validated from a temporary sibling file that is removed afterwards
        val tempFile = file.resolveSibling("${file.nameWithoutExtension}_validate.yaml")

        try {
            // The watcher is told about the temp file before it is written and again before it is
            // deleted.
            resolveSession(this).specWatcher.recordEvent(tempFile)
            tempFile.writeText(specification.content)

            val validationResponse = validateArazzoSpecification(tempFile, inputFile)
            validationResponse.throwOnFailure()
            call.respond(HttpStatusCode.OK)
        } finally {
            resolveSession(this).specWatcher.recordEvent(tempFile)
            tempFile.delete()
        }
    }

    post("/arazzo/input") {
        val specification = call.receive<UpdatedSpecification>()
        val file = File(specification.path)
        // Maps an input file back to its spec, e.g. flows/pay_input.json to flows/pay.yaml.
        val specFile = file.resolveSibling(
            "${file.nameWithoutExtension.removeSuffix("_input")}.yaml"
        )
        val value = parsedJSONObject(specification.content)

        val validationResponse = validateInputs(specFile, value)
        validationResponse.throwOnFailure()
        call.respond(HttpStatusCode.OK)
    }
}

private fun File.isWithin(base: File): Boolean {
    val root = base.canonicalFile.toPath()
    val target = canonicalFile.toPath()
    // With root /work, /work/a.yaml passes but /workspace/a.yaml fails, because Path.startsWith
    // compares whole name elements.
    return target != root && target.startsWith(root)
}
