// Stands in for the maker's example fixer: rewrites an example so that it conforms to its operation
// (method, path params, query, headers, status, request and response bodies), keeping every value
// that is already valid and putting schema-generated values where one is missing or wrong.
package io.ralraro.openapi.a.d.a.a

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleBuilder
import io.ralraro.core.examples.module.ExampleKeys
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.SchemaTools
import io.ralraro.core.examples.module.SpecModel
import io.ralraro.core.examples.module.SpecOperation
import io.ralraro.core.examples.module.readExampleTree
import io.ralraro.core.examples.module.writeExampleTree
import io.ralraro.core.pattern.ContractException
import io.ralraro.openapi.example.server.request.FixExampleRequest
import io.swagger.v3.oas.models.media.Schema
import java.io.File
import java.io.FileNotFoundException

class b_2(private val validationModule: ExampleValidationModule, private val flag: Boolean) {
    class FixResult(val exampleFile: File, val errorMessage: String?)

    fun a(specFile: File, req: FixExampleRequest): FixResult {
        val file = req.exampleFile
        if (!file.exists()) throw FileNotFoundException("Example file ${file.path} not found")
        val op = SpecModel.load(specFile).findByTemplate(req.method, req.path)
            ?: throw ContractException("No operation ${req.method} ${req.path} in ${specFile.name}")
        val status = op.response(req.responseStatusCode)?.first
            ?: throw ContractException("Status ${req.responseStatusCode} is not declared for ${req.method} ${req.path}")
        val tree = readExampleTree(file) as? ObjectNode ?: throw ContractException("Example ${file.name} is not a JSON object")
        val root = (tree[ExampleKeys.PARTIAL] as? ObjectNode) ?: tree
        val fresh = ExampleBuilder.build(op, status, req.reqContentType, req.resContentType)
        listOf(ExampleKeys.REQUEST, ExampleKeys.RESPONSE).forEach { key ->
            root.set<JsonNode>(key, fixMessage(root[key] as? ObjectNode, fresh[key] as ObjectNode, op, key == ExampleKeys.REQUEST, req))
        }
        writeExampleTree(file, tree)
        val result = validationModule.validateExample(specFile, file).exampleValidationResult
        return FixResult(file, (result as? Result.Failure)?.reportString())
    }

    /** Keeps the given message's valid parts; takes the rest from the generated one. */
    private fun fixMessage(given: ObjectNode?, fresh: ObjectNode, op: SpecOperation, isRequest: Boolean, req: FixExampleRequest): ObjectNode {
        if (given == null) return fresh
        val out = given.deepCopy()
        if (isRequest) {
            out.put("method", op.method.uppercase())
            val path = given["path"]?.asText().orEmpty()
            val params = op.pathParamsOf(path)
            val pathOk = params != null && op.parameters.filter { it.`in` == "path" }.all { p ->
                p.schema == null || SchemaTools.isValid(SchemaTools.coerce(params[p.name].orEmpty(), p.schema), p.schema, false)
            }
            if (!pathOk) out.put("path", fresh["path"].asText())
            val query = (given["query"] as? ObjectNode)?.deepCopy() ?: out.objectNode()
            query.fieldNames().asSequence().toList().forEach { q -> if (op.parameters.none { it.`in` == "query" && it.name == q }) query.remove(q) }
            op.parameters.filter { it.`in` == "query" }.forEach { p ->
                val value = query[p.name]?.asText()
                val ok = value != null && (p.schema == null || SchemaTools.isValid(SchemaTools.coerce(value, p.schema), p.schema, false))
                if (!ok) { if (value != null || p.required == true) fresh["query"]?.get(p.name)?.let { query.set<JsonNode>(p.name, it) } ?: query.remove(p.name) }
            }
            if (query.isEmpty) out.remove("query") else out.set<JsonNode>("query", query)
        } else {
            out.put("status", fresh["status"].asInt())
        }
        val headers = (given["headers"] as? ObjectNode)?.deepCopy() ?: out.objectNode()
        (fresh["headers"] as? ObjectNode)?.fields()?.forEach { (k, value) ->
            val current = headers.fieldNames().asSequence().firstOrNull { it.equals(k, true) }
            if (current == null || k.equals("Content-Type", true)) { current?.let { headers.remove(it) }; headers.set<JsonNode>(k, value) }
        }
        if (!headers.isEmpty) out.set<JsonNode>("headers", headers)
        val schema = if (isRequest) op.operation.requestBody?.content?.let { c -> (req.reqContentType?.let { c[it] } ?: c.values.firstOrNull())?.schema }
        else op.operation.responses[fresh["status"].asText()]?.content?.let { c -> (req.resContentType?.let { c[it] } ?: c.values.firstOrNull())?.schema }
            ?: op.response(fresh["status"].asInt())?.second?.content?.values?.firstOrNull()?.schema
        if (schema != null) out.set<JsonNode>("body", conform(given["body"], schema, fresh["body"]))
        return out
    }

    /** The value made valid for the schema: unknown keys dropped, missing required keys added, wrong values replaced. */
    private fun conform(value: JsonNode?, schema: Schema<*>, generated: JsonNode?): JsonNode {
        val fallback = generated ?: SchemaTools.generate(schema)
        if (value == null || value.isNull) return fallback
        if (SchemaTools.isValid(value, schema, true)) return value
        val props = schema.properties
        if (value is ObjectNode && props != null && schema.allOf == null && schema.oneOf == null && schema.anyOf == null) {
            val out = value.objectNode()
            props.forEach { (k, s) ->
                when {
                    value.has(k) -> out.set<JsonNode>(k, conform(value[k], s, fallback[k]))
                    k in schema.required.orEmpty() -> out.set<JsonNode>(k, fallback[k] ?: SchemaTools.generate(s))
                }
            }
            if (SchemaTools.isValid(out, schema, true)) return out
        }
        if (value is ArrayNode && schema.items != null) {
            val out = value.arrayNode()
            value.forEach { out.add(conform(it, schema.items, null)) }
            if (SchemaTools.isValid(out, schema, true)) return out
        }
        if (value.isTextual) SchemaTools.coerce(value.asText(), schema).let { if (SchemaTools.isValid(it, schema, true)) return it }
        return fallback
    }
}
