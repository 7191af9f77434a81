// Stands in for the maker's Arazzo library: converts the workflow editor's flow JSON to Arazzo and back.
// The editor is absent, so the flow format is defined here:
//   {"name", "workflowId"?, "sources": [{"name", "path"}], "nodes": [{"id", "data": {"source"?, "operationId" | "method"+"path", "stepId"?}}],
//    "edges": [{"source", "target"}], "workflow"? (the Arazzo document), "inputs"? (the example input file)}
// generateWorkflow fills each step's operation reference, parameters and body wired from earlier outputs
// (else from workflow inputs), success criteria and outputs; saveFlowToFile writes <name>.arazzo.yaml and its _input.json.
package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

class ArazzoSpecification(val flow: ObjectNode, val document: ObjectNode)
class FlowSpecification(val specification: ArazzoSpecification)

private fun flowName(flow: JsonNode) = flow.path("name").asText("workflow").ifBlank { "workflow" }.replace(Regex("[^A-Za-z0-9_.-]"), "_")

// step order: follow the edges from the node nobody points at; nodes left over keep their order
private fun stepNodes(flow: JsonNode): List<JsonNode> {
    val nodes = flow.path("nodes").toList()
    val next = flow.path("edges").associate { it.path("source").asText() to it.path("target").asText() }
    val targets = next.values.toSet()
    val ordered = mutableListOf<JsonNode>()
    var current = nodes.firstOrNull { it.path("id").asText() !in targets }
    while (current != null && current !in ordered) {
        ordered.add(current)
        current = next[current.path("id").asText()]?.let { id -> nodes.find { it.path("id").asText() == id } }
    }
    ordered.addAll(nodes.filter { it !in ordered })
    return ordered
}

fun flowToSpecification(flowJson: String, baseDir: File): FlowSpecification {
    val flow = arazzoJson.readTree(flowJson) as ObjectNode
    val name = flowName(flow)
    val doc = objectNode().put("arazzo", "1.0.1")
    doc.putObject("info").put("title", flow.path("name").asText(name)).put("version", "1.0.0")
    val sources = doc.putArray("sourceDescriptions")
    flow.path("sources").forEach { sources.addObject().put("name", it.path("name").asText()).put("url", it.path("path").asText()).put("type", "openapi") }
    val steps = doc.putArray("workflows").addObject().put("workflowId", flow.path("workflowId").asText(name)).putArray("steps")
    stepNodes(flow).forEachIndexed { i, node ->
        val data = node.path("data")
        val step = steps.addObject().put("stepId", data.path("stepId").asText("").ifBlank { data.path("operationId").asText("").ifBlank { "step${i + 1}" } })
        val source = data.path("source").asText("").ifBlank { flow.path("sources").firstOrNull()?.path("name")?.asText() ?: "" }
        if (data.hasNonNull("operationId")) step.put("operationId", data.path("operationId").asText())
        else step.put("operationPath", "{\$sourceDescriptions.$source.url}#/paths/" +
            data.path("path").asText().replace("~", "~0").replace("/", "~1") + "/" + data.path("method").asText().lowercase())
    }
    return FlowSpecification(ArazzoSpecification(flow, doc))
}

fun generateWorkflow(specification: ArazzoSpecification, baseDir: File): Pair<ArazzoSpecification, ObjectNode> {
    val doc = specification.document.deepCopy()
    val arazzo = ArazzoDocument(File(baseDir, flowName(specification.flow) + ".arazzo.yaml"), doc)
    val examples = objectNode()
    doc.path("workflows").forEach { wf ->
        wf as ObjectNode
        val wfId = wf.path("workflowId").asText()
        val schema = wf.putObject("inputs").put("type", "object")
        val properties = schema.putObject("properties")
        val required = schema.putArray("required")
        val example = examples.putObject(wfId)
        val outputs = mutableListOf<Pair<String, String>>() // output name to step id
        fun source(name: String, schemaNode: JsonNode, sample: JsonNode): String {
            val producer = outputs.lastOrNull { it.first.equals(name, true) }
                ?: outputs.lastOrNull { it.first == "id" && name.endsWith("id", true) }
            if (producer != null) return "\$steps.${producer.second}.outputs.${producer.first}"
            if (!properties.has(name)) { properties.set<JsonNode>(name, schemaNode); required.add(name); example.set<JsonNode>(name, sample) }
            return "\$inputs.$name"
        }
        wf.path("steps").forEach { step ->
            step as ObjectNode
            val op = arazzo.resolveOperation(step) ?: return@forEach
            val stepId = step.path("stepId").asText()
            if (step.has("operationId") && arazzo.sources.size > 1) step.put("operationId", "\$sourceDescriptions.${op.sourceName}.${op.operation.operationId}")
            val parameters = op.operation.parameters.orEmpty().filter { it.required == true || it.`in` == "path" }
            if (parameters.isNotEmpty()) step.putArray("parameters").let { array ->
                parameters.forEach { p -> array.addObject().put("name", p.name).put("in", p.`in`).put("value", source(p.name, arazzoJson.valueToTree(mapOf("type" to (p.schema?.type ?: "string"))), p.example?.let { arazzoJson.valueToTree<JsonNode>(it) } ?: sampleOf(p.schema))) }
            }
            op.operation.requestBody?.content?.get("application/json")?.schema?.let { body ->
                val payload = objectNode()
                body.properties.orEmpty().forEach { (k, s) -> payload.put(k, source(k, arazzoJson.valueToTree(mapOf("type" to (s.type ?: "string"))), sampleOf(s))) }
                step.putObject("requestBody").put("contentType", "application/json").set<JsonNode>("payload", payload)
            }
            val code = op.operation.responses?.keys?.firstOrNull { it.startsWith("2") } ?: "200"
            step.putArray("successCriteria").addObject().put("condition", "\$statusCode == $code")
            val responseSchema = op.operation.responses?.get(code)?.content?.get("application/json")?.schema
            val names = responseSchema?.properties?.keys.orEmpty()
            if (names.isNotEmpty()) step.putObject("outputs").let { o -> names.forEach { n -> o.put(n, "\$response.body#/$n"); outputs.add(n to stepId) } }
        }
        if (properties.isEmpty) wf.remove("inputs")
    }
    return ArazzoSpecification(specification.flow, doc) to examples
}

fun specificationToFlow(specification: ArazzoSpecification, examples: ObjectNode, baseDir: File): String {
    val flow = specification.flow.deepCopy()
    val steps = specification.document.path("workflows").path(0).path("steps")
    stepNodes(flow).forEachIndexed { i, node -> (node.path("data") as? ObjectNode)?.put("stepId", steps.path(i).path("stepId").asText()) }
    flow.set<JsonNode>("workflow", specification.document)
    flow.set<JsonNode>("inputs", examples)
    return arazzoJson.writeValueAsString(flow)
}

fun saveFlowToFile(flowJson: String, baseDir: File): File {
    val flow = arazzoJson.readTree(flowJson) as ObjectNode
    val (document, inputs) = (flow.get("workflow") as? ObjectNode)?.let { it to (flow.get("inputs") as? ObjectNode ?: objectNode()) }
        ?: generateWorkflow(flowToSpecification(flowJson, baseDir).specification, baseDir).let { it.first.document to it.second }
    val file = File(baseDir, flowName(flow) + ".arazzo.yaml")
    file.parentFile?.mkdirs()
    arazzoYaml.writeValue(file, document)
    arazzoJson.writerWithDefaultPrettyPrinter().writeValue(file.resolveSibling(file.nameWithoutExtension + "_input.json"), inputs)
    return file
}
