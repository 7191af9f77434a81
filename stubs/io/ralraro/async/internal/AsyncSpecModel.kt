// Stands in for the maker's AsyncAPI library: reads an AsyncAPI 2.x or 3.0 file (YAML or JSON, Jackson) into
// operations per channel (3.0 `reply` gives a second operation of the same name on the reply channel), checks
// message payloads against their schema (networknt JSON Schema) and generates a payload from a schema.
package io.ralraro.async.internal

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.AsyncActionType.RECEIVE
import io.ralraro.async.api.AsyncActionType.SEND
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal val jsonMapper = ObjectMapper()
internal val yamlMapper = ObjectMapper(YAMLFactory())
private val nodes = JsonNodeFactory.instance

class MessageSpec(val name: String, val payload: JsonNode?, val headers: JsonNode?, val examples: List<JsonNode>)

class OpSpec(
    val operationId: String, val channel: String, val action: AsyncActionType, val summary: String,
    val messages: List<MessageSpec>, val reply: OpSpec? = null,
) {
    val name: String get() = operationId.ifBlank { channel }
}

/** A schema error: the JSON path in the payload and what is wrong there. */
data class SchemaError(val path: String, val message: String)

class AsyncSpecModel(val file: File, val root: JsonNode) {
    val isV3 = root.path("asyncapi").asText().startsWith("3")
    val operations: List<OpSpec> = if (isV3) readV3() else readV2()

    /** host:port and protocol of the first server, e.g. ("localhost:9092", "kafka"). */
    val server: Pair<String, String>? = root.path("servers").elements().asSequence().firstOrNull()?.let { s ->
        val srv = deref(s)
        (srv.path("host").textOrNull() ?: srv.path("url").asText().substringAfter("://")) to srv.path("protocol").asText("kafka")
    }

    /** Operation groups: an operation together with its reply operation, if any. */
    val groups: List<List<OpSpec>> get() = operations.map { listOfNotNull(it, it.reply) }

    fun channels(): List<OpSpec> = operations.flatMap { listOfNotNull(it, it.reply) }

    fun deref(node: JsonNode, depth: Int = 0): JsonNode {
        val ref = node.path("\$ref").textOrNull() ?: return node
        if (depth > 30 || !ref.startsWith("#/")) return node
        val target = root.at(ref.substring(1))
        return if (target.isMissingNode) node else deref(target, depth + 1)
    }

    /** A copy of the schema with every local `$ref` replaced by what it points at. */
    fun inline(node: JsonNode?, depth: Int = 0): JsonNode? = when {
        node == null || depth > 30 -> node
        node.isObject && node.has("\$ref") -> inline(deref(node), depth + 1)
        node.isObject -> nodes.objectNode().also { o -> node.fields().forEach { (k, v) -> o.set<JsonNode>(k, inline(v, depth + 1)) } }
        node.isArray -> nodes.arrayNode().also { a -> node.forEach { a.add(inline(it, depth + 1)) } }
        else -> node
    }

    private fun message(node: JsonNode, key: String): List<MessageSpec> {
        val m = deref(node)
        if (m.has("oneOf")) return m["oneOf"].flatMap { message(it, key) }
        val name = m.path("name").textOrNull() ?: node.path("\$ref").textOrNull()?.substringAfterLast('/') ?: key
        val examples = m.path("examples").mapNotNull { it.get("payload") }
        return listOf(MessageSpec(name, inline(m.get("payload")), inline(m.get("headers")), examples))
    }

    private fun readV2(): List<OpSpec> = root.path("channels").fields().asSequence().flatMap { (address, ch) ->
        val channel = deref(ch)
        listOf("publish" to RECEIVE, "subscribe" to SEND).mapNotNull { (key, action) ->
            val op = channel.get(key)?.let { deref(it) } ?: return@mapNotNull null
            OpSpec(op.path("operationId").asText(""), address, action, op.path("summary").asText(""),
                op.get("message")?.let { message(it, address) }.orEmpty())
        }
    }.toList()

    private fun readV3(): List<OpSpec> = root.path("operations").fields().asSequence().map { (id, o) ->
        val op = deref(o)
        val action = if (op.path("action").asText() == "send") SEND else RECEIVE
        val replyNode = op.get("reply")?.let { deref(it) }
        val reply = replyNode?.get("channel")?.let { ref ->
            OpSpec(id, address(ref), if (action == SEND) RECEIVE else SEND, op.path("summary").asText(""), messagesOf(replyNode, ref))
        }
        OpSpec(id, address(op.path("channel")), action, op.path("summary").asText(""), messagesOf(op, op.path("channel")), reply)
    }.toList()

    private fun address(channelRef: JsonNode): String {
        val name = channelRef.path("\$ref").asText().substringAfterLast('/')
        return deref(channelRef).path("address").textOrNull() ?: name
    }

    private fun messagesOf(op: JsonNode, channelRef: JsonNode): List<MessageSpec> {
        val listed = op.path("messages")
        if (listed.size() > 0) return listed.flatMap { message(it, it.path("\$ref").asText().substringAfterLast('/')) }
        return deref(channelRef).path("messages").fields().asSequence().flatMap { (k, v) -> message(v, k) }.toList()
    }

    companion object {
        private val cache = ConcurrentHashMap<String, Pair<String, AsyncSpecModel>>()

        fun load(file: File): AsyncSpecModel {
            val key = file.canonicalPath
            val stamp = "${file.lastModified()}/${file.length()}"
            cache[key]?.takeIf { it.first == stamp }?.let { return it.second }
            val text = file.readText()
            val root = if (text.trimStart().startsWith("{")) jsonMapper.readTree(text) else yamlMapper.readTree(text)
            return AsyncSpecModel(file, root).also { cache[key] = stamp to it }
        }
    }
}

internal fun JsonNode.textOrNull(): String? = if (isTextual && asText().isNotEmpty()) asText() else null

private val schemaFactory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)

/** Checks a payload against a message schema; no schema accepts anything. */
fun schemaErrors(schema: JsonNode?, value: JsonNode): List<SchemaError> {
    if (schema == null || schema.isEmpty) return emptyList()
    return schemaFactory.getSchema(schema).validate(value).map { m ->
        SchemaError(m.instanceLocation.toString(), m.message.substringAfter(": ", m.message))
    }.sortedBy { it.path }
}

/** The first message of the list the payload matches, or the errors against each. */
fun matchMessage(messages: List<MessageSpec>, payload: JsonNode): Pair<MessageSpec?, List<SchemaError>> {
    if (messages.isEmpty()) return null to emptyList()
    val errors = mutableListOf<SchemaError>()
    for (m in messages) {
        val e = schemaErrors(m.payload, payload)
        if (e.isEmpty()) return m to emptyList()
        errors += e
    }
    return null to errors
}

/** A payload built from the schema: example, default, const or enum first, else a value of the type. */
fun generate(schema: JsonNode?, depth: Int = 0): JsonNode {
    if (schema == null || depth > 10) return nodes.nullNode()
    listOf("const", "example", "default").forEach { k -> schema.get(k)?.let { return it } }
    schema.get("examples")?.takeIf { it.isArray && it.size() > 0 }?.let { return it[0] }
    schema.get("enum")?.takeIf { it.size() > 0 }?.let { return it[0] }
    schema.get("oneOf")?.let { return generate(it[0], depth + 1) }
    schema.get("anyOf")?.let { return generate(it[0], depth + 1) }
    schema.get("allOf")?.let { all ->
        return nodes.objectNode().also { o -> all.forEach { (generate(it, depth + 1) as? ObjectNode)?.let(o::setAll) } }
    }
    val type = schema.path("type").let { if (it.isArray) it[0] else it }.asText(if (schema.has("properties")) "object" else "string")
    return when (type) {
        "object" -> nodes.objectNode().also { o -> schema.path("properties").fields().forEach { (k, v) -> o.set<JsonNode>(k, generate(v, depth + 1)) } }
        "array" -> nodes.arrayNode().add(generate(schema.get("items"), depth + 1))
        "integer" -> nodes.numberNode(schema.path("minimum").asLong(1))
        "number" -> nodes.numberNode(schema.path("minimum").asDouble(1.0))
        "boolean" -> nodes.booleanNode(true)
        "null" -> nodes.nullNode()
        else -> nodes.textNode(when (schema.path("format").asText()) {
            "date-time" -> "2024-01-01T00:00:00Z"; "date" -> "2024-01-01"; "email" -> "user@example.com"
            "uuid" -> "00000000-0000-0000-0000-000000000001"; else -> "string"
        })
    }
}

internal fun parseJson(text: String): JsonNode = runCatching { jsonMapper.readTree(text) }.getOrNull() ?: nodes.textNode(text)
