// Stands in for the maker's OpenAPI tooling: edits a spec file's tree (Jackson, YAML or JSON as the
// file is) to add a response the service answered with but the spec did not declare, together with
// the schemas it refers to, and renders the edited document in the file's own format.
package io.ralraro.openapi.tooling.spec.editing.operations.undeclared

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import io.ralraro.core.pattern.ContractException
import java.io.File

data class UndeclaredResponseSpec(
    val statusCode: String,
    val mediaTypeName: String?,
    val description: String?,
    val headers: Map<String, Any>,
    val content: Map<String, Any>,
    val schemaDefinitions: Map<String, Any>,
)

class OpenApiFileEditor(file: File) {
    private val mapper = if (file.extension.lowercase() == "json") ObjectMapper()
    else ObjectMapper(YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).enable(YAMLGenerator.Feature.MINIMIZE_QUOTES).enable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS))
    private val root = mapper.readTree(file) as? ObjectNode ?: throw ContractException("${file.path} is not an OpenAPI document")

    fun addUndeclaredResponse(path: String, method: String, spec: UndeclaredResponseSpec) {
        val operation = root.path("paths").path(path).path(method.lowercase()) as? ObjectNode
            ?: throw ContractException("Operation ${method.uppercase()} $path is not in the specification")
        val responses = operation.with("responses")
        if (responses.has(spec.statusCode)) throw ContractException("Response ${spec.statusCode} of ${method.uppercase()} $path is already declared")
        val response = responses.putObject(spec.statusCode).put("description", spec.description ?: "")
        if (spec.headers.isNotEmpty()) response.set<JsonNode>("headers", mapper.valueToTree(spec.headers))
        spec.mediaTypeName?.let { response.putObject("content").set<JsonNode>(it, mapper.valueToTree(spec.content)) }
        if (spec.schemaDefinitions.isNotEmpty()) {
            val schemas = root.with("components").with("schemas")
            spec.schemaDefinitions.forEach { (name, schema) -> if (!schemas.has(name)) schemas.set<JsonNode>(name, mapper.valueToTree(schema)) }
        }
    }

    fun render(): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root)
}
