// Stands in for the maker's examples workbench internals: reads an OpenAPI spec (swagger-parser,
// fully resolved), finds the operation an example file addresses, checks the example's request and
// response against the operation's parameters and schemas (networknt json-schema-validator, OAS 3.0
// dialect), generates schema-valid values, and reads/writes the example-file layout of ScenarioStub.
package io.ralraro.core.examples.module

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import com.networknt.schema.oas.OpenApi30
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Key names of the example-file layout (one request and one response, or both under "partial"). */
internal object ExampleKeys {
    const val REQUEST = ScenarioStub.REQUEST
    const val RESPONSE = ScenarioStub.RESPONSE
    const val PARTIAL = "partial"
}

private val nodes = JsonNodeFactory.instance

/** One operation of the spec: its method, path template and resolved swagger model. */
internal class SpecOperation(val method: String, val path: String, val operation: Operation, pathParams: List<Parameter>?) {
    val parameters: List<Parameter> =
        ((pathParams.orEmpty().filter { p -> operation.parameters.orEmpty().none { it.name == p.name && it.`in` == p.`in` } }) + operation.parameters.orEmpty())
    private val regex = Regex("^" + path.split(Regex("\\{[^}]+}")).joinToString("([^/]+)") { Regex.escape(it) } + "/?$")
    private val names = Regex("\\{([^}]+)}").findAll(path).map { it.groupValues[1] }.toList()

    fun pathParamsOf(concretePath: String): Map<String, String>? =
        regex.find(concretePath.substringBefore('?'))?.groupValues?.drop(1)?.let { names.zip(it).toMap() }

    val requestContentTypes: List<String?> get() = operation.requestBody?.content?.keys?.toList()?.ifEmpty { null } ?: listOf(null)
    val statuses: List<String> get() = operation.responses.orEmpty().keys.toList()
    fun response(status: Int): Pair<String, ApiResponse>? = operation.responses.orEmpty().let { r ->
        r["$status"]?.let { "$status" to it } ?: r["${status / 100}XX"]?.let { "${status / 100}XX" to it } ?: r["default"]?.let { "default" to it }
    }
}

internal class SpecModel(val openApi: OpenAPI) {
    val operations: List<SpecOperation> = openApi.paths.orEmpty().flatMap { (path, item) ->
        item.readOperationsMap().map { (m, op) -> SpecOperation(m.name, path, op, item.parameters) }
    }

    fun find(method: String, path: String): SpecOperation? {
        val candidates = operations.filter { it.method.equals(method, true) && it.pathParamsOf(path) != null }
        return candidates.firstOrNull { it.path == path.substringBefore('?') } ?: candidates.minByOrNull { it.path.count { c -> c == '{' } }
    }

    fun findByTemplate(method: String, path: String): SpecOperation? =
        operations.firstOrNull { it.method.equals(method, true) && it.path == path } ?: find(method, path)

    companion object {
        private val cache = ConcurrentHashMap<String, Pair<Long, SpecModel>>()

        fun load(spec: File): SpecModel {
            val key = spec.canonicalPath
            cache[key]?.takeIf { it.first == spec.lastModified() }?.let { return it.second }
            val options = ParseOptions().apply { isResolve = true; isResolveFully = true }
            val result = OpenAPIV3Parser().readLocation(spec.absolutePath, null, options)
            val openApi = result.openAPI ?: throw ContractException(
                "Could not parse ${spec.path} as OpenAPI: ${result.messages.orEmpty().joinToString()}"
            )
            return SpecModel(openApi).also { cache[key] = spec.lastModified() to it }
        }

        fun clear() = cache.clear()
    }
}

internal fun contentTypeOf(headers: JsonNode?): String? =
    headers?.fields()?.asSequence()?.firstOrNull { it.key.equals("Content-Type", true) }?.value?.asText()?.substringBefore(';')?.trim()

internal fun schemaNode(schema: Schema<*>): ObjectNode = Json.mapper().valueToTree(schema)

/** Checks and generates values against OpenAPI schemas. */
internal object SchemaTools {
    private val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V4) { b ->
        b.metaSchema(OpenApi30.getInstance()).defaultMetaSchemaIri(OpenApi30.getInstance().iri)
    }

    /** Schema JSON for checking: strict closes objects to unknown keys, partial drops required. */
    fun prepare(node: JsonNode, strict: Boolean, partial: Boolean, inComposite: Boolean = false): JsonNode {
        if (node is ArrayNode) return nodes.arrayNode().also { a -> node.forEach { a.add(prepare(it, strict, partial, inComposite)) } }
        if (node !is ObjectNode) return node
        val copy = node.deepCopy()
        if (partial) copy.remove("required")
        val composite = listOf("allOf", "oneOf", "anyOf").any { copy.has(it) }
        if (strict && !inComposite && !composite && copy.has("properties") && !copy.has("additionalProperties")) copy.put("additionalProperties", false)
        copy.fieldNames().asSequence().toList().forEach { key ->
            val child = copy[key]
            copy.set<JsonNode>(key, when (key) {
                "properties" -> (child as? ObjectNode)?.let { props ->
                    nodes.objectNode().also { o -> props.fields().forEach { (k, v) -> o.set<JsonNode>(k, prepare(v, strict, partial)) } }
                } ?: child
                "items", "additionalProperties", "not" -> prepare(child, strict, partial)
                "allOf", "oneOf", "anyOf" -> prepare(child, strict, partial, inComposite = true)
                else -> child
            })
        }
        return copy
    }

    /** Each failure as (path segments inside the value, message). */
    fun validate(value: JsonNode, schema: Schema<*>, strict: Boolean, partial: Boolean): List<Pair<List<Any>, String>> {
        val prepared = prepare(schemaNode(schema), strict, partial)
        return factory.getSchema(prepared).validate(value).map { m ->
            val loc = m.instanceLocation
            (0 until loc.nameCount).map { loc.getElement(it) } to (m.error ?: m.message)
        }
    }

    fun isValid(value: JsonNode, schema: Schema<*>, strict: Boolean) = validate(value, schema, strict, false).isEmpty()

    private fun typeOf(s: Schema<*>): String? = s.type ?: s.types?.firstOrNull()
        ?: if (s.properties != null) "object" else if (s.items != null) "array" else null

    fun generate(schema: Schema<*>?, depth: Int = 0): JsonNode {
        if (schema == null) return nodes.objectNode()
        schema.example?.let { ex -> Json.mapper().valueToTree<JsonNode>(ex).let { if (!it.isNull) return it } }
        schema.default?.let { return Json.mapper().valueToTree(it) }
        schema.enum?.firstOrNull()?.let { return Json.mapper().valueToTree(it) }
        schema.allOf?.takeIf { it.isNotEmpty() }?.let { parts ->
            val merged = nodes.objectNode()
            parts.forEach { (generate(it, depth) as? ObjectNode)?.let { o -> merged.setAll<JsonNode>(o) } }
            schema.properties?.forEach { (k, v) -> merged.set<JsonNode>(k, generate(v, depth + 1)) }
            return merged
        }
        (schema.oneOf ?: schema.anyOf)?.firstOrNull()?.let { return generate(it, depth) }
        return when (typeOf(schema)) {
            "object" -> nodes.objectNode().also { o ->
                val required = schema.required.orEmpty()
                schema.properties.orEmpty().forEach { (k, v) -> if (depth < 6 || k in required) o.set<JsonNode>(k, generate(v, depth + 1)) }
            }
            "array" -> nodes.arrayNode().also { a -> repeat(maxOf(1, schema.minItems ?: 1)) { a.add(generate(schema.items, depth + 1)) } }
            "integer" -> nodes.numberNode(bound(schema, 1.0).toLong())
            "number" -> nodes.numberNode(bound(schema, 1.5))
            "boolean" -> nodes.booleanNode(true)
            "string" -> nodes.textNode(text(schema))
            else -> if (schema.properties != null) generate(schema.also { it.type = "object" }, depth) else nodes.textNode("value")
        }
    }

    private fun bound(s: Schema<*>, fallback: Double): Double {
        val min = s.minimum?.toDouble()?.let { if (s.exclusiveMinimum == true) it + 1 else it }
        val max = s.maximum?.toDouble()?.let { if (s.exclusiveMaximum == true) it - 1 else it }
        return when {
            min != null -> min
            max != null && fallback > max -> max
            else -> fallback
        }
    }

    private fun text(s: Schema<*>): String {
        val base = when (s.format) {
            "date" -> "2024-01-01"
            "date-time" -> "2024-01-01T00:00:00Z"
            "uuid" -> "123e4567-e89b-12d3-a456-426614174000"
            "email" -> "user@example.com"
            "uri", "url" -> "https://example.com"
            "byte" -> "ZXhhbXBsZQ=="
            else -> "example"
        }
        val min = s.minLength ?: 0
        val max = s.maxLength ?: Int.MAX_VALUE
        return base.padEnd(min, 'x').take(max)
    }

    /** Reads a parameter's text as the JSON type its schema expects. */
    fun coerce(text: String, schema: Schema<*>?): JsonNode = when (schema?.let { typeOf(it) }) {
        "integer" -> text.toLongOrNull()?.let { nodes.numberNode(it) } ?: nodes.textNode(text)
        "number" -> text.toDoubleOrNull()?.let { nodes.numberNode(it) } ?: nodes.textNode(text)
        "boolean" -> text.toBooleanStrictOrNull()?.let { nodes.booleanNode(it) } ?: nodes.textNode(text)
        "array" -> nodes.arrayNode().also { a -> text.split(',').forEach { a.add(coerce(it, schema?.items)) } }
        else -> nodes.textNode(text)
    }
}

/** Checks one example (the parsed file) against the spec; each failure carries its path inside the file. */
internal object ExampleChecker {
    fun check(model: SpecModel, example: JsonNode, strict: Boolean): List<MatchFailureDetails> {
        val partial = example.has(ExampleKeys.PARTIAL)
        val root = if (partial) example[ExampleKeys.PARTIAL] else example
        val prefix = if (partial) listOf(ExampleKeys.PARTIAL) else emptyList()
        val failures = mutableListOf<MatchFailureDetails>()
        fun fail(at: List<Any>, message: String) { failures.add(MatchFailureDetails((prefix + at).map { it.toString() }, listOf(message), partial)) }

        val request = root[ExampleKeys.REQUEST]
        val response = root[ExampleKeys.RESPONSE]
        if (request == null || !request.isObject) fail(listOf(ExampleKeys.REQUEST), "The example has no ${ExampleKeys.REQUEST} object")
        if (response == null || !response.isObject) fail(listOf(ExampleKeys.RESPONSE), "The example has no ${ExampleKeys.RESPONSE} object")
        if (failures.isNotEmpty()) return failures
        val method = request["method"]?.asText().orEmpty()
        val path = request["path"]?.asText().orEmpty()
        val op = model.find(method, path)
            ?: return listOf(MatchFailureDetails(prefix + listOf(ExampleKeys.REQUEST, "path"), listOf("No operation in the specification matches $method $path"), partial))
        val req = listOf<Any>(ExampleKeys.REQUEST)

        val pathValues = op.pathParamsOf(path).orEmpty()
        val query = request["query"] ?: nodes.objectNode()
        val headers = request["headers"] ?: nodes.objectNode()
        op.parameters.forEach { p ->
            val (given, at) = when (p.`in`) {
                "path" -> pathValues[p.name] to req + "path"
                "query" -> query[p.name]?.let { if (it.isValueNode) it.asText() else it.toString() } to req + listOf("query", p.name)
                "header" -> headers.fields().asSequence().firstOrNull { it.key.equals(p.name, true) }?.value?.asText() to req + listOf("headers", p.name)
                else -> null to req
            }
            if (given == null) {
                if (p.required == true && !partial && p.`in` != "cookie") fail(at, "Required ${p.`in`} parameter ${p.name} is missing")
                return@forEach
            }
            p.schema?.let { s ->
                SchemaTools.validate(SchemaTools.coerce(given, s), s, false, partial).forEach { (_, msg) -> fail(at, "${p.`in`} parameter ${p.name}: $msg") }
            }
        }
        if (strict) query.fieldNames().forEach { q ->
            if (op.parameters.none { it.`in` == "query" && it.name == q }) fail(req + listOf("query", q), "Query parameter $q is not in the specification")
        }

        op.operation.requestBody?.let { body ->
            val given = request["body"]
            val content = body.content.orEmpty()
            val type = contentTypeOf(headers)
            val media = (type?.let { content[it] } ?: content.values.firstOrNull())
            if (type != null && content.isNotEmpty() && content[type] == null) fail(req + listOf("headers", "Content-Type"), "Content type $type is not accepted; expected one of ${content.keys}")
            when {
                given == null || given.isNull -> if (body.required == true && !partial) fail(req + "body", "Request body is missing")
                media?.schema != null -> SchemaTools.validate(given, media.schema, strict, partial).forEach { (p, m) -> fail(req + "body" + p, m) }
            }
        }

        val res = listOf<Any>(ExampleKeys.RESPONSE)
        val status = response["status"]?.asInt() ?: 0
        val (_, apiResponse) = op.response(status)
            ?: return failures + MatchFailureDetails((prefix + res + "status").map { it.toString() }, listOf("Status $status is not declared for ${op.method} ${op.path}; expected one of ${op.statuses}"), partial)
        val resHeaders = response["headers"] ?: nodes.objectNode()
        apiResponse.headers.orEmpty().forEach { (name, h) ->
            val given = resHeaders.fields().asSequence().firstOrNull { it.key.equals(name, true) }?.value?.asText()
            if (given == null) {
                if (h.required == true && !partial) fail(res + listOf("headers", name), "Required response header $name is missing")
            } else h.schema?.let { s -> SchemaTools.validate(SchemaTools.coerce(given, s), s, false, partial).forEach { (_, m) -> fail(res + listOf("headers", name), "Response header $name: $m") } }
        }
        val content = apiResponse.content.orEmpty()
        val type = contentTypeOf(resHeaders)
        if (type != null && content.isNotEmpty() && content[type] == null) fail(res + listOf("headers", "Content-Type"), "Content type $type is not declared; expected one of ${content.keys}")
        val media = type?.let { content[it] } ?: content.values.firstOrNull()
        val given = response["body"]
        if (media?.schema != null) {
            if (given == null || given.isNull) { if (!partial) fail(res + "body", "Response body is missing") }
            else SchemaTools.validate(given, media.schema, strict, partial).forEach { (p, m) -> fail(res + "body" + p, m) }
        }
        return failures
    }
}

/** Builds an example (request and response) for one operation, status and content types. */
internal object ExampleBuilder {
    fun build(op: SpecOperation, status: String, reqContentType: String?, resContentType: String?): ObjectNode {
        val request = nodes.objectNode()
        request.put("method", op.method.uppercase())
        var path = op.path
        val query = nodes.objectNode()
        val headers = nodes.objectNode()
        op.parameters.forEach { p ->
            val value = SchemaTools.generate(p.schema).let { if (it.isValueNode) it.asText() else it.toString() }
            when (p.`in`) {
                "path" -> path = path.replace("{${p.name}}", value)
                "query" -> if (p.required == true || p.schema != null) query.put(p.name, value)
                "header" -> headers.put(p.name, value)
            }
        }
        request.put("path", path)
        if (!query.isEmpty) request.set<JsonNode>("query", query)
        op.operation.requestBody?.content?.let { content ->
            val type = reqContentType?.takeIf { content.containsKey(it) } ?: content.keys.firstOrNull()
            if (type != null) {
                headers.put("Content-Type", type)
                request.set<JsonNode>("body", SchemaTools.generate(content[type]?.schema))
            }
        }
        if (!headers.isEmpty) request.set<JsonNode>("headers", headers)

        val response = nodes.objectNode()
        response.put("status", status.toIntOrNull() ?: if (status.endsWith("XX")) status.first().digitToInt() * 100 else 200)
        val apiResponse = op.operation.responses.orEmpty()[status]
        val resHeaders = nodes.objectNode()
        apiResponse?.headers.orEmpty().forEach { (name, h) -> resHeaders.put(name, SchemaTools.generate(h.schema).asText()) }
        apiResponse?.content?.let { content ->
            val type = resContentType?.takeIf { content.containsKey(it) } ?: content.keys.firstOrNull()
            if (type != null) {
                resHeaders.put("Content-Type", type)
                response.set<JsonNode>("body", SchemaTools.generate(content[type]?.schema))
            }
        }
        if (!resHeaders.isEmpty) response.set<JsonNode>("headers", resHeaders)
        return nodes.objectNode().also { it.set<JsonNode>(ExampleKeys.REQUEST, request); it.set<JsonNode>(ExampleKeys.RESPONSE, response) }
    }

    /** True when the example file addresses this operation, status and content types. */
    fun matches(example: JsonNode, op: SpecOperation, status: String, reqContentType: String?, resContentType: String?): Boolean {
        val root = example[ExampleKeys.PARTIAL] ?: example
        val request = root[ExampleKeys.REQUEST] ?: return false
        val response = root[ExampleKeys.RESPONSE] ?: return false
        if (!request["method"]?.asText().orEmpty().equals(op.method, true)) return false
        if (op.pathParamsOf(request["path"]?.asText().orEmpty()) == null) return false
        val given = response["status"]?.asInt() ?: return false
        if (op.response(given)?.first != status) return false
        val reqType = contentTypeOf(request["headers"])
        val resType = contentTypeOf(response["headers"])
        return (reqContentType == null || reqType == null || reqType == reqContentType) &&
            (resContentType == null || resType == null || resType == resContentType)
    }
}

internal fun readExampleTree(file: File): JsonNode = Json.mapper().readTree(file)

internal fun writeExampleTree(file: File, tree: JsonNode) {
    file.parentFile?.mkdirs()
    file.writeText(Json.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(tree))
}
