// Stands in for the maker's Arazzo library: the workflow mock (a Ktor server per OpenAPI source on the
// port given for it, answering the steps' operations with examples or schema-generated data kept
// consistent with the request and the workflow's earlier answers), its hooks and events, and the
// request/response records of a step.
package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.Value
import io.ralraro.reporter.model.TestResult
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema
import java.io.Closeable
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class RequestType(val method: String, val url: String, val headers: Map<String, String>, val body: String?) {
    fun toLogString(): String = "$method $url\n" + headers.entries.joinToString("") { "${it.key}: ${it.value}\n" } + (body?.let { "\n$it" } ?: "")
    fun toValue(): Value = parsedJSONObject(arazzoJson.writeValueAsString(objectNode().put("method", method).put("path", url).also {
        it.set<JsonNode>("headers", arazzoJson.valueToTree(headers)); it.set<JsonNode>("body", bodyNode(body))
    }))
}

class ResponseType(val status: Int, val headers: Map<String, String>, val body: String?) {
    fun bodyJson(): JsonNode = bodyNode(body)
    fun toLogString(): String = "$status\n" + headers.entries.joinToString("") { "${it.key}: ${it.value}\n" } + (body?.let { "\n$it" } ?: "")
    fun toValue(): Value = parsedJSONObject(arazzoJson.writeValueAsString(objectNode().put("status", status).also {
        it.set<JsonNode>("headers", arazzoJson.valueToTree(headers)); it.set<JsonNode>("body", bodyNode(body))
    }))
}

internal fun bodyNode(body: String?): JsonNode =
    if (body.isNullOrBlank()) arazzoJson.nullNode() else runCatching { arazzoJson.readTree(body) }.getOrElse { arazzoJson.nodeFactory.textNode(body) }

/** The record of one executed step. */
class HookTestRecord(
    val name: String, val testResult: TestResult, val result: Result, val requestTime: Long?, val responseTime: Long?,
    val request: RequestType?, val response: ResponseType?
)

class WorkflowMockEvent(
    val workflow: String, val step: String, val stubResult: TestResult, val name: String, val details: String, val result: Result,
    val requestTime: Long, val responseTime: Long?, val request: RequestType?, val response: ResponseType?
)

interface WorkFlowMockHook {
    fun onEvent(event: WorkflowMockEvent)
    fun onDiagram(flowName: String, diagram: String)
}

private class MockSettings(val host: String, val port: Int, val specs: Map<String, String>, val coverageTags: Set<String>)
@Volatile private var mockSettings = MockSettings("0.0.0.0", 0, emptyMap(), emptySet())

/** Settings the next [WorkflowMock] reads: its host, the port of a source given no URL, and URLs by source name. */
fun setWorkflowMockSettings(host: String, port: Int, specs: Map<String, String>, coverageTags: Set<String>) {
    mockSettings = MockSettings(host, port, specs, coverageTags)
}

/** A value of the schema: its example, default or first enum value, else one built from its type. */
fun sampleOf(schema: Schema<*>?, depth: Int = 0): JsonNode {
    val f = arazzoJson.nodeFactory
    if (schema == null || depth > 6) return f.nullNode()
    (schema.example ?: schema.default ?: schema.enum?.firstOrNull())?.let { return arazzoJson.valueToTree(it) }
    schema.allOf?.takeIf { it.isNotEmpty() }?.let { all -> return objectNode().also { o -> all.forEach { s -> (sampleOf(s, depth + 1) as? ObjectNode)?.let(o::setAll) } } }
    (schema.oneOf ?: schema.anyOf)?.firstOrNull()?.let { return sampleOf(it, depth + 1) }
    return when (schema.type ?: schema.types?.firstOrNull() ?: if (schema.properties != null) "object" else "string") {
        "object" -> objectNode().also { o -> schema.properties.orEmpty().forEach { (k, v) -> o.set<JsonNode>(k, sampleOf(v, depth + 1)) } }
        "array" -> arazzoJson.createArrayNode().add(sampleOf(schema.items, depth + 1))
        "integer" -> f.numberNode((schema.minimum?.toLong() ?: 1L).coerceAtLeast(1L))
        "number" -> f.numberNode(schema.minimum?.toDouble() ?: 1.5)
        "boolean" -> f.booleanNode(true)
        else -> f.textNode(when (schema.format) {
            "date" -> "2024-01-01"; "date-time" -> "2024-01-01T00:00:00Z"; "uuid" -> "123e4567-e89b-12d3-a456-426614174000"
            "email" -> "user@example.com"; "uri" -> "http://example.com"
            else -> "sample".padEnd(schema.minLength ?: 0, 'x').take(schema.maxLength ?: Int.MAX_VALUE)
        })
    }
}

/** The status a step expects: from `$statusCode == N` in its criteria, else the operation's first 2xx. */
fun expectedStatus(step: Step): Int =
    step.node.path("successCriteria").firstNotNullOfOrNull { Regex("""[$]statusCode\s*==\s*(\d{3})""").find(it.path("condition").asText())?.groupValues?.get(1)?.toInt() }
        ?: step.operation?.operation?.responses?.keys?.firstOrNull { it.startsWith("2") }?.toIntOrNull() ?: 200

fun pathMatches(template: String, path: String): Boolean =
    Regex("^" + template.trimEnd('/').split(Regex("\\{[^}]+}")).joinToString("[^/]+") { Regex.escape(it) } + "/?$").matches(path)

class WorkflowMock(private val specFile: File, private val x: Any?, private val hooks: List<WorkFlowMockHook>) : Closeable {
    private val settings = mockSettings
    private val doc = ArazzoDocument(specFile)
    private val engines = mutableListOf<ApplicationEngine>()
    private val status = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val progress = ConcurrentHashMap<String, Int>()
    private val known = ConcurrentHashMap<String, ObjectNode>() // fields answered so far, by workflow

    private fun urlFor(source: SourceDescription): String? =
        settings.specs[source.name] ?: settings.specs.entries.find { File(it.key).name == source.file.name }?.value

    fun start() {
        var portTaken = false
        doc.sources.filter { it.api != null }.forEach { source ->
            val url = urlFor(source)
            val port = url?.let { URI(it).port }?.takeIf { it > 0 }
                ?: if (!portTaken && settings.port > 0) settings.port.also { portTaken = true } else return@forEach
            val prefix = url?.let { URI(it).path.orEmpty().trimEnd('/') }.orEmpty()
            engines.add(embeddedServer(Netty, port = port, host = settings.host) {
                intercept(ApplicationCallPipeline.Call) {
                    val request = RequestType(call.request.httpMethod.value, call.request.uri, call.request.headers.entries().associate { it.key to it.value.joinToString(",") }, call.receiveText().ifEmpty { null })
                    val response = answer(source, request, call.request.path().removePrefix(prefix).ifEmpty { "/" })
                    call.respondText(response.body ?: "", ContentType.Application.Json, HttpStatusCode.fromValue(response.status))
                    finish()
                }
            }.start(wait = false))
        }
        doc.steps.keys.forEach { wf -> hooks.forEach { it.onDiagram(wf, workflowMermaid(doc, wf)) } }
    }

    private fun answer(source: SourceDescription, request: RequestType, path: String): ResponseType {
        val requestTime = System.currentTimeMillis()
        val step = synchronized(this) {
            val candidates = doc.steps.values.flatten().filter { s ->
                s.operation?.let { it.sourceName == source.name && it.method.equals(request.method, true) && pathMatches(it.path, path) } == true
            }
            fun index(s: Step) = doc.steps[s.workflowId]!!.indexOf(s)
            (candidates.find { index(it) == (progress[it.workflowId] ?: 0) } ?: candidates.find { index(it) >= (progress[it.workflowId] ?: 0) } ?: candidates.firstOrNull())
                ?.also { progress[it.workflowId] = index(it) + 1; status.getOrPut(it.workflowId) { ConcurrentHashMap() }[it.stepId] = "passed" }
        }
        if (step == null) {
            val response = ResponseType(404, mapOf("Content-Type" to "application/json"), """{"error":"No workflow step calls ${request.method} $path"}""")
            hooks.forEach { it.onEvent(WorkflowMockEvent("Unknown", "${request.method} $path", TestResult.MissingInSpec, "${request.method} $path", "No workflow step of ${specFile.name} calls ${request.method} $path",
                Result.Failure("No workflow step calls ${request.method} $path"), requestTime, System.currentTimeMillis(), request, response)) }
            return response
        }
        val op = step.operation!!
        val code = expectedStatus(step)
        val media = op.operation.responses?.get(code.toString())?.content?.let { c -> c["application/json"] ?: c.values.firstOrNull() }
        var body: JsonNode = media?.let { m -> (m.example ?: m.examples?.values?.firstOrNull()?.value)?.let { arazzoJson.valueToTree<JsonNode>(it) } ?: sampleOf(m.schema) } ?: arazzoJson.nullNode()
        val target = (if (body.isArray && body.size() > 0) body[0] else body) as? ObjectNode
        if (target != null) {
            known[step.workflowId]?.fields()?.forEach { (k, v) -> if (target.has(k)) target.set<JsonNode>(k, v) }
            (bodyNode(request.body) as? ObjectNode)?.fields()?.forEach { (k, v) -> if (target.has(k)) target.set<JsonNode>(k, v) }
            val names = Regex("\\{([^}]+)}").findAll(op.path).map { it.groupValues[1] }.toList()
            val values = Regex("^" + op.path.split(Regex("\\{[^}]+}")).joinToString("([^/]+)") { Regex.escape(it) } + "/?$").find(path)?.groupValues?.drop(1).orEmpty()
            val query = request.url.substringAfter('?', "").split('&').filter { '=' in it }.map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            (names.zip(values) + query).forEach { (k, v) -> if (target.has(k)) target.set<JsonNode>(k, if (target[k].isNumber && v.toLongOrNull() != null) arazzoJson.nodeFactory.numberNode(v.toLong()) else arazzoJson.nodeFactory.textNode(v)) }
            known.getOrPut(step.workflowId) { objectNode() }.setAll<ObjectNode>(target)
        }
        val response = ResponseType(code, mapOf("Content-Type" to "application/json"), if (body.isNull) null else arazzoJson.writeValueAsString(body))
        hooks.forEach {
            it.onEvent(WorkflowMockEvent(step.workflowId, step.stepId, TestResult.Success, "${step.workflowId} ${step.stepId}", "${request.method} $path answered for step ${step.stepId}",
                Result.Success(), requestTime, System.currentTimeMillis(), request, response))
            it.onDiagram(step.workflowId, workflowMermaid(doc, step.workflowId, status))
        }
        return response
    }

    override fun close() {
        engines.forEach { runCatching { it.stop(100, 500) } }
    }
}
