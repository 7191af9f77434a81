// Stands in for the maker's conversions library: parses an OpenAPI document with swagger-parser and
// turns it into a Feature (one Scenario per path, method, request content type, status and response
// content type). Lenient mode skips faulty operations and collects what it found as issues.
package io.ralraro.conversions

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.BreadCrumbToJsonPathConverter
import io.ralraro.core.Feature
import io.ralraro.core.Issue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.SourceLocation
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.yamlMapper
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

data class OperationMetadata(
    val operationId: String? = null,
    val tags: List<String> = emptyList(),
    val summary: String? = null,
    val description: String? = null,
)

/** The problems found while reading a spec leniently. */
class LenientParseIssues(val failures: List<Result.Failure>) {
    fun toIssues(converter: BreadCrumbToJsonPathConverter): List<Issue> =
        failures.flatMap { it.toIssues() }.map { it.copy(jsonPath = converter.toJsonPath(it.breadCrumb)) }
}

class OpenApiSpecification(
    val openApiFilePath: String,
    val parsedOpenApi: OpenAPI,
    private val rawTree: JsonNode,
    private val parseMessages: List<String> = emptyList(),
    private val lenientMode: Boolean = false,
) {
    companion object {
        fun fromFile(path: String, lenient: Boolean = false): OpenApiSpecification {
            val file = File(path)
            if (!file.isFile) throw ContractException("File not found: $path")
            return fromYAML(file.readText(), file.canonicalPath, lenient)
        }

        fun fromYAML(content: String, path: String, lenientMode: Boolean = false): OpenApiSpecification {
            val tree = try { yamlMapper.readTree(content) } catch (e: Exception) {
                throw ContractException("Could not parse $path: ${exceptionCauseMessage(e)}", e)
            }
            if (tree == null || !tree.isObject || !tree.has("openapi"))
                throw ContractException("$path is not an OpenAPI specification: the openapi key is missing")
            val options = ParseOptions().apply { isResolve = true }
            val result = OpenAPIV3Parser().readContents(content, null, options, path)
            val openApi = result?.openAPI
                ?: throw ContractException("Could not parse $path: ${result?.messages.orEmpty().joinToString("; ")}")
            val messages = result.messages.orEmpty()
            if (!lenientMode && messages.isNotEmpty() && openApi.paths == null)
                throw ContractException("Could not parse $path: ${messages.joinToString("; ")}")
            return OpenApiSpecification(path, openApi, tree, messages, lenientMode)
        }

        /** "/pets/{id}" as one JSON-pointer segment. */
        fun pointerSegment(s: String) = s.replace("~", "~0").replace("/", "~1")
    }

    fun toFeature(): Feature {
        val failures = mutableListOf<Result.Failure>()
        val scenarios = buildScenarios(failures)
        if (!lenientMode && failures.isNotEmpty()) throw ContractException(Result.fromFailures(failures).reportString())
        return feature(scenarios)
    }

    fun toFeatureLenient(): Pair<Feature, LenientParseIssues> {
        val failures = parseMessages.map { failure(breadCrumbOf(it), it) }.toMutableList()
        failures += danglingReferences(rawTree, "")
        val scenarios = buildScenarios(failures)
        return feature(scenarios) to LenientParseIssues(failures)
    }

    private fun feature(scenarios: List<Scenario>) =
        Feature(scenarios, parsedOpenApi.info?.title ?: File(openApiFilePath).nameWithoutExtension, openApiFilePath, parsedOpenApi)

    private fun failure(breadCrumb: String, message: String) =
        Result.Failure(message, breadCrumb = breadCrumb, sourceLocations = listOf(SourceLocation(openApiFilePath)))

    /** swagger-parser words locations as "paths.'/pets'(get).responses"; turn that into a JSON pointer. */
    private fun breadCrumbOf(message: String): String {
        val m = Regex("paths\\.'([^']+)'(?:\\((\\w+)\\))?((?:\\.[\\w-]+)*)").find(message) ?: return ""
        val (path, method, rest) = m.destructured
        return "/paths/" + pointerSegment(path) + (if (method.isNotEmpty()) "/$method" else "") +
            rest.split('.').filter { it.isNotEmpty() }.joinToString("") { "/$it" }
    }

    /** Internal "$ref"s whose target is not in the document. */
    private fun danglingReferences(node: JsonNode, pointer: String): List<Result.Failure> = when {
        node.isObject -> node.fields().asSequence().flatMap { (key, child) ->
            if (key == "\$ref" && child.isTextual && child.asText().startsWith("#/") &&
                rawTree.at(child.asText().removePrefix("#")).isMissingNode
            ) sequenceOf(failure(pointer, "Reference ${child.asText()} cannot be resolved"))
            else danglingReferences(child, "$pointer/${pointerSegment(key)}").asSequence()
        }.toList()
        node.isArray -> node.flatMapIndexed { i, child -> danglingReferences(child, "$pointer/$i") }
        else -> emptyList()
    }

    private fun <T> resolveRef(ref: String?, components: Map<String, T>?): T? =
        ref?.substringAfterLast('/')?.let { components?.get(it) }

    private fun requestBodyOf(body: RequestBody?): RequestBody? =
        body?.`$ref`?.let { resolveRef(it, parsedOpenApi.components?.requestBodies) } ?: body

    private fun responseOf(response: ApiResponse?): ApiResponse? =
        response?.`$ref`?.let { resolveRef(it, parsedOpenApi.components?.responses) } ?: response

    private fun parameterOf(parameter: Parameter): Parameter =
        parameter.`$ref`?.let { resolveRef(it, parsedOpenApi.components?.parameters) } ?: parameter

    private fun buildScenarios(failures: MutableList<Result.Failure>): List<Scenario> {
        val resolver = Resolver(parsedOpenApi)
        return parsedOpenApi.paths.orEmpty().flatMap { (path, pathItem) ->
            pathItem.readOperationsMap().flatMap operation@{ (httpMethod, operation) ->
                val method = httpMethod.name
                val crumb = "/paths/${pointerSegment(path)}/${method.lowercase()}"
                val declared = (pathItem.parameters.orEmpty() + operation.parameters.orEmpty()).map(::parameterOf)
                    .filter { it.`in` == "path" }.map { it.name }.toSet()
                val undeclared = Regex("\\{([^}]+)}").findAll(path).map { it.groupValues[1] }.filter { it !in declared }.toList()
                if (undeclared.isNotEmpty()) {
                    failures += failure("$crumb/parameters", "Path parameter ${undeclared.joinToString()} of $method $path is not declared")
                    return@operation emptyList()
                }
                val responses = operation.responses.orEmpty()
                if (responses.isEmpty()) {
                    failures += failure("$crumb/responses", "$method $path declares no responses")
                    return@operation emptyList()
                }
                val requestTypes = requestBodyOf(operation.requestBody)?.content?.keys?.toList()?.ifEmpty { null } ?: listOf(null)
                val metadata = OperationMetadata(operation.operationId, operation.tags.orEmpty(), operation.summary, operation.description)
                responses.flatMap response@{ (code, response) ->
                    val status = code.toIntOrNull()
                    if (status == null) {
                        if (code != "default") failures += failure("$crumb/responses/${pointerSegment(code)}", "Invalid response status $code in $method $path")
                        return@response emptyList()
                    }
                    val responseTypes = responseOf(response)?.content?.keys?.toList()?.ifEmpty { null } ?: listOf(null)
                    requestTypes.flatMap { requestType ->
                        responseTypes.map { responseType ->
                            Scenario(
                                name = "$method $path -> $status" + listOfNotNull(requestType, responseType).let { if (it.isEmpty()) "" else " (${it.joinToString(" -> ")})" },
                                path = path,
                                method = method,
                                status = status,
                                requestContentType = requestType,
                                responseContentType = responseType,
                                operationMetadata = metadata,
                                ignoreFailure = operation.tags.orEmpty().any { it.equals("WIP", ignoreCase = true) },
                                resolver = resolver,
                                operation = operation,
                                specification = openApiFilePath,
                            )
                        }
                    }
                }
            }
        }
    }
}
