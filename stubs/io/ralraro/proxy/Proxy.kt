// Stands in for the maker's recording proxy: it listens from its constructor, offers each request to
// the registered handlers and otherwise forwards it to the target (java.net.http, with a timeout),
// keeps the target's exchanges that its filter admits and tells the observer of each admitted call.
// record() turns the kept exchanges of some operations into an OpenAPI 3 spec (templated paths, parameters, bodies with
// schemas inferred from the JSON, responses per status) plus one example file per exchange.
package io.ralraro.proxy

import application.KeyData
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.ExchangeServer
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.test.HttpClient
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

interface ProxyRequestHandler {
    fun onRequest(request: HttpRequest): HttpResponse?
}

fun interface RequestObserver {
    fun onExchange(request: HttpRequest, response: HttpResponse)
}

interface FileWriter {
    fun clearDirectory()
    fun createDirectory()
    fun writeText(path: String, content: String)
}

class RealFileWriter(private val dir: String) : FileWriter {
    override fun clearDirectory() { File(dir).listFiles()?.forEach { it.deleteRecursively() } }
    override fun createDirectory() { File(dir).mkdirs() }
    override fun writeText(path: String, content: String) = File(dir, path).also { it.parentFile.mkdirs() }.writeText(content)
}

/** An operation the proxy recorded: a path template and a method (compared without the resolver). */
class ProxyOperation(val pathPattern: HttpPathPattern, val method: String, val resolver: Resolver? = null) {
    fun matches(request: HttpRequest): Boolean = method.equals(request.method, ignoreCase = true) && pathPattern.matches(request.path.orEmpty())
    override fun equals(other: Any?) = other is ProxyOperation && other.pathPattern == pathPattern && other.method.equals(method, true)
    override fun hashCode() = pathPattern.hashCode() * 31 + method.uppercase().hashCode()
    override fun toString() = "${method.uppercase()} $pathPattern"
}

class Proxy(
    host: String,
    port: Int,
    private val forwardBaseURL: String,
    private val fileWriter: FileWriter,
    certInfo: KeyData? = null,
    timeoutInMilliSeconds: Long = 6000,
    filter: String = "",
    private val requestObserver: RequestObserver? = null,
    private val recordExamples: Boolean = false,
    ralraroConfigSource: RalraroConfigSource = RalraroConfigSource.default,
) : Closeable {
    private class Exchange(val seq: Int, val request: HttpRequest, val response: HttpResponse)

    private val handlers = CopyOnWriteArrayList<ProxyRequestHandler>()
    private val exchanges = CopyOnWriteArrayList<Exchange>()
    private val counter = AtomicInteger()
    private val admits = ScenarioMetadataFilter.from(filter)
    private val target = HttpClient(forwardBaseURL, timeoutInMilliSeconds)
    private val server = ExchangeServer(host, port, certInfo, ::handle)

    fun register(handler: ProxyRequestHandler) { handlers.add(handler) }
    fun unregister(handler: ProxyRequestHandler) { handlers.remove(handler) }

    override fun close() = server.close()

    private fun handle(request: HttpRequest): HttpResponse {
        val handled = handlers.firstNotNullOfOrNull { it.onRequest(request) }
        val response = handled ?: try {
            target.execute(request)
        } catch (e: Exception) {
            logger.log(e, "Could not forward ${request.method} ${request.path} to $forwardBaseURL")
            return HttpResponse(502, "Could not reach $forwardBaseURL: ${exceptionCauseMessage(e)}")
        }
        val scenario = Scenario("", request.path.orEmpty(), request.method.orEmpty(), response.status, request.contentType(), response.contentType())
        if (admits.isSatisfiedBy(scenario)) {
            if (handled == null) exchanges.add(Exchange(counter.incrementAndGet(), request, response))
            runCatching { requestObserver?.onExchange(request, response) }.onFailure { logger.log(it, "Proxy observer failed") }
        }
        return response
    }

    /** Writes [fileName] and its examples for the kept exchanges of [operations]; false when none matched. */
    fun record(fileName: String, operations: List<ProxyOperation>): Boolean {
        val matched = operations.associateWith { op -> exchanges.filter { op.matches(it.request) } }.filterValues { it.isNotEmpty() }
        if (matched.isEmpty()) return false
        fileWriter.createDirectory()
        val paths = linkedMapOf<String, MutableMap<String, Any>>()
        matched.forEach { (op, list) -> paths.getOrPut(op.pathPattern.path) { linkedMapOf() }[op.method.lowercase()] = operationOf(op, list) }
        val spec = linkedMapOf("openapi" to "3.0.3", "info" to mapOf("title" to "Proxy Recordings", "version" to "1.0.0"), "paths" to paths)
        fileWriter.writeText(fileName, yamlMapper.writeValueAsString(spec))
        val examplesDir = "${File(fileName).nameWithoutExtension}_examples"
        matched.values.flatten().forEach { ex ->
            val name = "${ex.request.method}_${ex.request.path.orEmpty().trim('/').replace(Regex("[^A-Za-z0-9]+"), "_")}_${ex.response.status}_${ex.seq}"
            val stub = ScenarioStub(ex.request.keepOnly(contentTypeOf(ex.request)), ex.response.keepOnly(contentTypeOf(ex.response)), name = name)
            fileWriter.writeText("$examplesDir/$name.json", stub.toJSON().toStringLiteral())
        }
        return true
    }

    private fun operationOf(op: ProxyOperation, list: List<Exchange>): Map<String, Any> {
        val requests = list.map { it.request }
        val names = Regex("\\{([^}]+)}").findAll(op.pathPattern.path).map { it.groupValues[1] }.toList()
        val segments = op.pathPattern.path.trim('/').split("/")
        val pathValues = names.associateWith { n -> requests.map { r -> r.path.orEmpty().trim('/').split("/").getOrNull(segments.indexOf("{$n}")).orEmpty() } }
        val parameters = pathValues.map { (n, values) -> param(n, "path", true, values) } +
            requests.flatMap { it.queryParams.keys }.distinct().map { q -> param(q, "query", requests.all { q in it.queryParams }, requests.mapNotNull { it.queryParams[q] }) }
        val operation = linkedMapOf<String, Any>("summary" to "${op.method.uppercase()} ${op.pathPattern.path}")
        if (parameters.isNotEmpty()) operation["parameters"] = parameters
        content(requests.map { contentTypeOf(it) to it.body })?.let { operation["requestBody"] = mapOf("required" to true, "content" to it) }
        operation["responses"] = list.groupBy { it.response.status }.toSortedMap().entries.associate { (status, exs) ->
            status.toString() to (linkedMapOf<String, Any>("description" to "Response $status").also { r ->
                content(exs.map { contentTypeOf(it.response) to it.response.body })?.let { r["content"] = it }
            })
        }
        return operation
    }

    private fun param(name: String, place: String, required: Boolean, values: List<String>) = linkedMapOf(
        "name" to name, "in" to place, "required" to required,
        "schema" to mapOf("type" to if (values.isNotEmpty() && values.all { it.toLongOrNull() != null }) "integer" else "string"),
    )

    private fun content(bodies: List<Pair<String?, Value>>): Map<String, Any>? =
        bodies.filter { it.second !is NoBodyValue }.groupBy({ it.first ?: if (it.second is StringValue) "text/plain" else "application/json" }, { it.second })
            .mapValues { (_, values) -> mapOf("schema" to values.map(::schemaOf).reduce(::merge)) }.ifEmpty { null }

    private fun contentTypeOf(request: HttpRequest) = request.contentType()?.substringBefore(';')?.trim()
    private fun contentTypeOf(response: HttpResponse) = response.contentType()?.substringBefore(';')?.trim()
    private fun HttpRequest.keepOnly(contentType: String?) = copy(headers = listOfNotNull(contentType?.let { "Content-Type" to it }).toMap())
    private fun HttpResponse.keepOnly(contentType: String?) = copy(headers = listOfNotNull(contentType?.let { "Content-Type" to it }).toMap())

    companion object {
        /** A JSON schema describing [value]. */
        fun schemaOf(value: Value): Map<String, Any> = when (value) {
            is JSONObjectValue -> linkedMapOf<String, Any>("type" to "object", "properties" to value.jsonObject.mapValues { schemaOf(it.value) }).also {
                if (value.jsonObject.isNotEmpty()) it["required"] = value.jsonObject.keys.toList()
            }
            is JSONArrayValue -> mapOf("type" to "array", "items" to (value.list.map(::schemaOf).reduceOrNull(::merge) ?: mapOf("type" to "string")))
            is NumberValue -> mapOf("type" to if (value.number is Long || value.number is Int) "integer" else "number")
            is BooleanValue -> mapOf("type" to "boolean")
            is StringValue -> mapOf("type" to "string")
            else -> mapOf("nullable" to true)
        }

        /** One schema admitting what both describe: object properties are united, required ones intersected. */
        @Suppress("UNCHECKED_CAST")
        fun merge(a: Map<String, Any>, b: Map<String, Any>): Map<String, Any> = when {
            a == b -> a
            a["type"] == "object" && b["type"] == "object" -> {
                val pa = a["properties"] as Map<String, Map<String, Any>>
                val pb = b["properties"] as Map<String, Map<String, Any>>
                val required = (a["required"] as? List<String>).orEmpty().filter { it in (b["required"] as? List<String>).orEmpty() }
                linkedMapOf<String, Any>("type" to "object", "properties" to (pa.keys + pb.keys).associateWith { k ->
                    listOfNotNull(pa[k], pb[k]).reduce(::merge)
                }).also { if (required.isNotEmpty()) it["required"] = required }
            }
            a["type"] == "array" && b["type"] == "array" -> mapOf("type" to "array", "items" to merge(a["items"] as Map<String, Any>, b["items"] as Map<String, Any>))
            setOf(a["type"], b["type"]) == setOf("integer", "number") -> mapOf("type" to "number")
            a["nullable"] == true && b["type"] != null -> b + ("nullable" to true)
            b["nullable"] == true && a["type"] != null -> a + ("nullable" to true)
            else -> a
        }
    }
}
