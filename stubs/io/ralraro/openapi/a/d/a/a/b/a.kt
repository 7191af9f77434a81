// Stands in for the maker's example importer: puts the spec's valid (non-partial) example files into
// the spec as inline OpenAPI examples (request body, parameters, response bodies), named after the
// files, and writes the spec back (over itself when overrideSchema is set).
package io.ralraro.openapi.a.d.a.a.b

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleKeys
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.SchemaTools
import io.ralraro.core.examples.module.SpecModel
import io.ralraro.core.examples.module.contentTypeOf
import io.ralraro.core.examples.module.readExampleTree
import io.ralraro.core.utilities.yamlMapper
import io.swagger.v3.core.util.Json
import java.io.File

class a(private val specFile: File, private val exampleModule: ExampleModule, private val validationModule: ExampleValidationModule) {
    fun a(overrideSchema: Boolean): File {
        val mapper: ObjectMapper = if (specFile.extension.lowercase() == "json") Json.mapper() else yamlMapper
        val spec = mapper.readTree(specFile) as ObjectNode
        val model = SpecModel.load(specFile)
        val files = exampleModule.getExamplesDirPaths(specFile).flatMap { d -> d.listFiles { f -> f.extension == "json" }.orEmpty().sortedBy { it.name } }
        files.forEach { file ->
            val tree = runCatching { readExampleTree(file) }.getOrNull() ?: return@forEach
            if (tree.has(ExampleKeys.PARTIAL) || validationModule.validateExample(specFile, file).exampleValidationResult is Result.Failure) return@forEach
            val request = tree[ExampleKeys.REQUEST]
            val response = tree[ExampleKeys.RESPONSE]
            val op = model.find(request["method"].asText(), request["path"].asText()) ?: return@forEach
            val pathItem = spec["paths"]?.get(op.path) as? ObjectNode ?: return@forEach
            val raw = pathItem[op.method.lowercase()] as? ObjectNode ?: return@forEach
            val name = file.nameWithoutExtension
            val pathValues = op.pathParamsOf(request["path"].asText()).orEmpty()
            (raw["parameters"].orEmpty() + pathItem["parameters"].orEmpty()).filterIsInstance<ObjectNode>().filter { it.has("name") }.forEach { p ->
                val pname = p["name"].asText()
                val given: JsonNode? = when (p["in"]?.asText()) {
                    "path" -> pathValues[pname]?.let { mapper.nodeFactory.textNode(it) }
                    "query" -> request["query"]?.get(pname)
                    "header" -> request["headers"]?.fields()?.asSequence()?.firstOrNull { it.key.equals(pname, true) }?.value
                    else -> null
                }
                // Parameter values are text in the example file; the spec's example takes the schema's type.
                val schema = op.parameters.firstOrNull { it.name == pname && it.`in` == p["in"]?.asText() }?.schema
                if (given != null) addExample(p, name, if (given.isTextual) SchemaTools.coerce(given.asText(), schema) else given)
            }
            (raw["requestBody"] as? ObjectNode)?.get("content")?.let { content ->
                val media = (contentTypeOf(request["headers"])?.let { content[it] } ?: content.elements().asSequence().firstOrNull()) as? ObjectNode
                request["body"]?.let { body -> media?.let { addExample(it, name, body) } }
            }
            val statusKey = op.response(response["status"].asInt())?.first ?: return@forEach
            (raw["responses"]?.get(statusKey) as? ObjectNode)?.get("content")?.let { content ->
                val media = (contentTypeOf(response["headers"])?.let { content[it] } ?: content.elements().asSequence().firstOrNull()) as? ObjectNode
                response["body"]?.let { body -> media?.let { addExample(it, name, body) } }
            }
        }
        val target = if (overrideSchema) specFile else File(specFile.parentFile, "${specFile.nameWithoutExtension}_with_examples.${specFile.extension}")
        target.writeText(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(spec))
        return target
    }

    private fun JsonNode?.orEmpty(): List<JsonNode> = this?.toList() ?: emptyList()

    /** examples[name] = {value}; a single `example` already there is kept as examples["example"]. */
    private fun addExample(holder: ObjectNode, name: String, value: JsonNode) {
        val examples = (holder["examples"] as? ObjectNode) ?: holder.putObject("examples")
        holder.remove("example")?.let { if (!examples.has("example")) examples.putObject("example").set<JsonNode>("value", it) }
        examples.putObject(name).set<JsonNode>("value", value)
    }
}
