// Stands in for the maker's Arazzo library: reads an Arazzo 1.0 file (Jackson YAML) and its OpenAPI
// sources (swagger-parser), checks its structure and references, checks <name>_input.json against each
// workflow's inputs schema (networknt), draws a Mermaid flowchart of the steps and lists the sources' servers.
package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

internal val arazzoYaml = ObjectMapper(YAMLFactory())
internal val arazzoJson = ObjectMapper()

/** An OpenAPI operation a step calls: its source, method and path template. */
class StepOperation(val sourceName: String, val specFile: File, val api: OpenAPI, val method: String, val path: String, val operation: Operation)

/** One workflow step; [node] is the step as written in the Arazzo file. */
class Step(val stepId: String, val workflowId: String, val node: JsonNode, private val doc: ArazzoDocument) {
    val operation: StepOperation? by lazy { doc.resolveOperation(node) }
}

class SourceDescription(val name: String, val type: String, val file: File) {
    val api: OpenAPI? by lazy {
        if (type != "openapi" || !file.isFile) null
        else OpenAPIParser().readLocation(file.path, null, ParseOptions().apply { isResolve = true; isResolveFully = true }).openAPI
    }
}

class ArazzoDocument(val file: File, val root: JsonNode = arazzoYaml.readTree(file) ?: arazzoJson.createObjectNode()) {
    val sources: List<SourceDescription> = root.path("sourceDescriptions").map {
        SourceDescription(it.path("name").asText(), it.path("type").asText("openapi"), file.absoluteFile.resolveSibling(it.path("url").asText()))
    }
    val workflows: List<JsonNode> get() = root.path("workflows").toList()
    val steps: Map<String, List<Step>> by lazy {
        workflows.associate { wf -> wf.path("workflowId").asText() to wf.path("steps").map { Step(it.path("stepId").asText(), wf.path("workflowId").asText(), it, this) } }
    }

    /** The workflow's inputs schema, following a local `$ref` into components. */
    fun inputsSchema(workflow: JsonNode): JsonNode? = workflow.get("inputs")?.let { s ->
        s.get("\$ref")?.asText()?.takeIf { it.startsWith("#/") }?.let { root.at(it.substring(1)) } ?: s
    }

    fun resolveOperation(step: JsonNode): StepOperation? {
        step.get("operationPath")?.asText()?.let { ref ->
            val source = Regex("""[$]sourceDescriptions\.([^.}]+)""").find(ref)?.groupValues?.get(1)
                ?.let { n -> sources.find { it.name == n } } ?: sources.singleOrNull() ?: return null
            val parts = ref.substringAfter('#', "").split('/').drop(1).map { it.replace("~1", "/").replace("~0", "~") }
            if (parts.size != 3 || parts[0] != "paths") return null
            val item = source.api?.paths?.get(parts[1]) ?: return null
            val op = item.readOperationsMap().entries.find { it.key.name.equals(parts[2], true) } ?: return null
            return StepOperation(source.name, source.file, source.api!!, op.key.name, parts[1], op.value)
        }
        val id = step.get("operationId")?.asText() ?: return null
        val qualified = id.removePrefix("\$sourceDescriptions.")
        val candidates = sources.find { qualified.startsWith(it.name + ".") }
            ?.let { s -> listOf(s to qualified.removePrefix(s.name + ".")) } ?: sources.map { it to id }
        for ((source, opId) in candidates) {
            val api = source.api ?: continue
            api.paths.orEmpty().forEach { (path, item) ->
                item.readOperationsMap().forEach { (method, op) ->
                    if (op.operationId == opId) return StepOperation(source.name, source.file, api, method.name, path, op)
                }
            }
        }
        return null
    }
}

/** Workflows by id, each with its steps in order. */
fun parseArazzoFromFile(specFile: File): Map<String, List<Step>> = ArazzoDocument(specFile).steps

private fun resultOf(errors: List<String>): Result =
    if (errors.isEmpty()) Result.Success() else Result.Failure(errors.joinToString("\n"))

fun validateArazzoSpecification(specFile: File, inputFile: File): Result {
    val doc = runCatching { ArazzoDocument(specFile) }.getOrElse { return Result.Failure("Could not read ${specFile.name}: ${it.message}") }
    val errors = mutableListOf<String>()
    val root = doc.root
    if (!root.hasNonNull("arazzo")) errors.add("Missing field: arazzo")
    if (!root.path("info").has("title") || !root.path("info").has("version")) errors.add("Missing field: info (title, version)")
    if (doc.sources.isEmpty()) errors.add("Missing field: sourceDescriptions")
    doc.sources.forEach { s ->
        if (!s.file.isFile) errors.add("Source description ${s.name}: file not found: ${s.file.path}")
        else if (s.type == "openapi" && s.api == null) errors.add("Source description ${s.name}: not a readable OpenAPI file")
    }
    if (doc.workflows.isEmpty()) errors.add("Missing field: workflows")
    val workflowIds = doc.workflows.map { it.path("workflowId").asText() }
    workflowIds.groupBy { it }.filter { it.value.size > 1 }.keys.forEach { errors.add("Duplicate workflowId: $it") }
    doc.workflows.forEach { wf ->
        val wfId = wf.path("workflowId").asText()
        if (wfId.isBlank()) errors.add("A workflow has no workflowId")
        val steps = doc.steps[wfId].orEmpty()
        if (steps.isEmpty()) errors.add("Workflow $wfId has no steps")
        val stepIds = steps.map { it.stepId }
        stepIds.groupBy { it }.filter { it.value.size > 1 }.keys.forEach { errors.add("Workflow $wfId: duplicate stepId: $it") }
        val inputNames = doc.inputsSchema(wf)?.path("properties")?.fieldNames()?.asSequence()?.toSet()
        wf.path("dependsOn").forEach { if (it.asText() !in workflowIds) errors.add("Workflow $wfId: dependsOn unknown workflow ${it.asText()}") }
        steps.forEach { step ->
            val at = "Workflow $wfId, step ${step.stepId}"
            val kinds = listOf("operationId", "operationPath", "workflowId").filter { step.node.has(it) }
            when {
                kinds.size != 1 -> errors.add("$at: exactly one of operationId, operationPath or workflowId is required")
                kinds[0] == "workflowId" -> if (step.node.path("workflowId").asText() !in workflowIds) errors.add("$at: unknown workflow ${step.node.path("workflowId").asText()}")
                step.operation == null -> errors.add("$at: ${kinds[0]} '${step.node.path(kinds[0]).asText()}' does not resolve in the source descriptions")
            }
            val text = arazzoJson.writeValueAsString(step.node)
            Regex("""[$]steps\.([A-Za-z0-9_\-]+)""").findAll(text).map { it.groupValues[1] }.distinct()
                .filter { it !in stepIds }.forEach { errors.add("$at: reference to unknown step \$steps.$it") }
            if (inputNames != null) Regex("""[$]inputs\.([A-Za-z0-9_\-]+)""").findAll(text).map { it.groupValues[1] }.distinct()
                .filter { it !in inputNames }.forEach { errors.add("$at: reference to undeclared input \$inputs.$it") }
            (step.node.path("onSuccess") + step.node.path("onFailure")).forEach { action ->
                action.get("stepId")?.asText()?.let { if (it !in stepIds) errors.add("$at: goto unknown step $it") }
                action.get("workflowId")?.asText()?.let { if (it !in workflowIds) errors.add("$at: goto unknown workflow $it") }
            }
        }
    }
    if (errors.isEmpty() && inputFile.isFile) {
        val inputs = runCatching { parsedJSONObject(inputFile.readText()) }.getOrElse { return Result.Failure("${inputFile.name} is not a JSON object: ${it.message}") }
        return validateInputs(specFile, inputs)
    }
    return resultOf(errors)
}

/** The inputs of one workflow: the input file's entry under the workflow id, else the whole file. */
fun workflowInputs(inputs: JsonNode, workflowId: String): JsonNode = inputs.get(workflowId)?.takeIf { it.isObject } ?: inputs

fun validateInputs(specFile: File, inputs: JSONObjectValue): Result {
    val doc = ArazzoDocument(specFile)
    val data = arazzoJson.readTree(inputs.toStringLiteral())
    val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012)
    val errors = doc.workflows.flatMap { wf ->
        val id = wf.path("workflowId").asText()
        val schema = doc.inputsSchema(wf) ?: return@flatMap emptyList()
        factory.getSchema(schema).validate(workflowInputs(data, id)).map { "Workflow $id inputs: ${it.message}" }
    }
    return resultOf(errors)
}

private fun nodeId(wf: Int, step: Int) = "w${wf}s$step"

/** A Mermaid flowchart of the workflows' steps; [status] (workflow to step to class) colours the nodes. */
fun workflowMermaid(doc: ArazzoDocument, only: String? = null, status: Map<String, Map<String, String>> = emptyMap()): String = buildString {
    appendLine("flowchart TD")
    appendLine("  classDef passed fill:#c8f7c5,stroke:#2e7d32")
    appendLine("  classDef failed fill:#f8c6c6,stroke:#c62828")
    appendLine("  classDef skipped fill:#eeeeee,stroke:#9e9e9e")
    doc.workflows.forEachIndexed { w, wf ->
        val wfId = wf.path("workflowId").asText()
        if (only != null && only != wfId) return@forEachIndexed
        val steps = doc.steps[wfId].orEmpty()
        val index = steps.mapIndexed { i, s -> s.stepId to i }.toMap()
        appendLine("  subgraph w$w[\"$wfId\"]")
        steps.forEachIndexed { i, s ->
            val op = s.operation?.let { "<br/>${it.method} ${it.path}" } ?: s.node.get("workflowId")?.let { "<br/>workflow ${it.asText()}" } ?: ""
            appendLine("    ${nodeId(w, i)}[\"${s.stepId}$op\"]")
        }
        appendLine("  end")
        steps.forEachIndexed { i, s ->
            var next = i + 1 < steps.size
            s.node.path("onSuccess").forEach { a ->
                val target = a.get("stepId")?.asText()?.let(index::get)
                if (a.path("type").asText() == "goto" && target != null) { appendLine("  ${nodeId(w, i)} -->|${a.path("name").asText("onSuccess")}| ${nodeId(w, target)}"); next = false }
                if (a.path("type").asText() == "end") next = false
            }
            if (next) appendLine("  ${nodeId(w, i)} --> ${nodeId(w, i + 1)}")
            s.node.path("onFailure").forEach { a ->
                a.get("stepId")?.asText()?.let(index::get)?.let { appendLine("  ${nodeId(w, i)} -.->|${a.path("name").asText("onFailure")}| ${nodeId(w, it)}") }
            }
            status[wfId]?.get(s.stepId)?.let { appendLine("  class ${nodeId(w, i)} $it") }
        }
    }
}

fun generateSkeletonMermaid(specFile: File): String = workflowMermaid(ArazzoDocument(specFile))

class WorkflowServer(val apiName: String, val specFile: File, val servers: List<Pair<String, String>>)

fun getWorkflowServers(specFile: File, filter: Any?): List<WorkflowServer> =
    ArazzoDocument(specFile).sources.map { s ->
        WorkflowServer(s.name, s.file.canonicalFile, s.api?.servers.orEmpty().map { it.url to (it.description ?: "") })
    }

internal fun objectNode(): ObjectNode = arazzoJson.createObjectNode()
