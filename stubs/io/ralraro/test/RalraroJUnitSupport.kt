// Stands in for the maker's contract test engine: a JUnit Jupiter test class (found by the JUnit
// launcher) that reads the staged ContractTestSettings, makes one test per scenario of each spec
// (request from the spec's named examples, else from examples/schemas for the first 2xx response),
// sends it to the base URL, checks status, content type and body (networknt JSON schema validator)
// and reports everything to the settings' listeners: example errors, endpoints, actuator, decisions,
// then one result per test, then path coverage, coverage, governance and the end. A spec that
// cannot be loaded becomes one failing test. Every executed test is counted by the licence resolver.
package io.ralraro.test

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.checkSoapResponse
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.parsedBody
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.soapRequest
import io.ralraro.core.utilities.Decision
import io.ralraro.core.utilities.Reasoning
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import io.swagger.v3.core.util.Json
import io.swagger.v3.core.util.Json31
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory

class RalraroJUnitSupport {
    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        val settings = settingsStaging.get() ?: throw ContractException("No contract test settings were staged")
        settingsStaging.remove()
        return ContractTestEngine(settings).tests()
    }

    companion object {
        val settingsStaging: ThreadLocal<ContractTestSettings?> = ThreadLocal()
    }
}

private class ScenarioTest(val scenario: Scenario, val baseUrl: String, val request: HttpRequest, val spec: LoadedSpec) : ContractTest

private class LoadedSpec(val path: String, val feature: Feature) {
    val openApi: OpenAPI? = feature.openApi ?: feature.scenarios.firstNotNullOfOrNull { it.resolver.openApi }
    private val is31 = openApi?.openapi?.startsWith("3.1") == true
    val mapper = if (is31) Json31.mapper() else Json.mapper()

    fun operationOf(s: Scenario): Operation? = s.operation ?: openApi?.paths?.get(convertPathParameterStyle(s.path))
        ?.readOperationsMap()?.entries?.firstOrNull { it.key.name.equals(s.method, true) }?.value

    fun parametersOf(s: Scenario): List<Parameter> {
        val pathLevel = openApi?.paths?.get(convertPathParameterStyle(s.path))?.parameters.orEmpty()
        val own = operationOf(s)?.parameters.orEmpty().map(::param)
        return own + pathLevel.map(::param).filter { p -> own.none { it.name == p.name && it.`in` == p.`in` } }
    }

    fun responseOf(op: Operation, status: String): ApiResponse? = op.responses?.get(status)?.let { r ->
        r.`$ref`?.let { openApi?.components?.responses?.get(it.substringAfterLast('/')) } ?: r
    }

    fun schema(s: Schema<*>?): Schema<*>? = s?.`$ref`?.let { openApi?.components?.schemas?.get(it.substringAfterLast('/')) } ?: s
    private fun param(p: Parameter) = p.`$ref`?.let { openApi?.components?.parameters?.get(it.substringAfterLast('/')) } ?: p
    fun requestContent(op: Operation): Map<String, MediaType> = (op.requestBody?.let { b ->
        b.`$ref`?.let { openApi?.components?.requestBodies?.get(it.substringAfterLast('/')) } ?: b
    }?.content).orEmpty()

    fun exampleNode(value: Any?): JsonNode? = value?.let { mapper.valueToTree<JsonNode>(it) }
    fun namedExample(examples: Map<String, Example>?, name: String): JsonNode? =
        examples?.get(name)?.let { e -> e.`$ref`?.let { openApi?.components?.examples?.get(it.substringAfterLast('/')) } ?: e }?.value?.let(::exampleNode)

    /** A sample value for a schema: its example, default or first enum value, else one built from its type. */
    fun sample(schemaOrRef: Schema<*>?, depth: Int = 0): JsonNode {
        val s = schema(schemaOrRef) ?: return mapper.nodeFactory.textNode("value")
        (s.example ?: s.default ?: s.enum?.firstOrNull())?.let { return exampleNode(it)!! }
        s.allOf?.takeIf { it.isNotEmpty() }?.let { parts ->
            return mapper.createObjectNode().also { o -> parts.map { sample(it, depth + 1) }.filterIsInstance<ObjectNode>().forEach { o.setAll<JsonNode>(it) } }
        }
        (s.oneOf ?: s.anyOf)?.firstOrNull()?.let { return sample(it, depth + 1) }
        val f = mapper.nodeFactory
        return when (s.type ?: s.types?.firstOrNull { it != "null" } ?: if (s.properties != null) "object" else "string") {
            "object" -> mapper.createObjectNode().also { o ->
                if (depth < 6) s.properties.orEmpty().forEach { (name, prop) -> o.set<JsonNode>(name, sample(prop, depth + 1)) }
            }
            "array" -> mapper.createArrayNode().also { a -> if (depth < 6) a.add(sample(s.items, depth + 1)) }
            "integer" -> f.numberNode(s.minimum?.toLong() ?: 1L)
            "number" -> f.numberNode(s.minimum ?: 1.5.toBigDecimal())
            "boolean" -> f.booleanNode(true)
            else -> f.textNode(when (s.format) {
                "date" -> "2024-01-01"
                "date-time" -> "2024-01-01T00:00:00Z"
                "uuid" -> "123e4567-e89b-12d3-a456-426614174000"
                "email" -> "user@example.com"
                else -> "string".padEnd(s.minLength ?: 0, 'x').let { v -> s.maxLength?.let { v.take(it) } ?: v }
            })
        }
    }

    /** The schema as a JSON schema document; components ride along so local $refs resolve. */
    fun jsonSchema(s: Schema<*>): JsonNode {
        val node = mapper.valueToTree<ObjectNode>(s)
        openApi?.components?.schemas?.let { node.set<JsonNode>("components", mapper.createObjectNode().set<JsonNode>("schemas", mapper.valueToTree(it))) }
        if (!is31) allowNulls(node)
        return node
    }

    private fun allowNulls(node: JsonNode) {
        if (node is ObjectNode && node.path("nullable").asBoolean(false) && node.path("type").isTextual) {
            node.set<JsonNode>("type", mapper.createArrayNode().add(node["type"].asText()).add("null"))
        }
        node.forEach(::allowNulls)
    }

    val version: SpecVersion.VersionFlag = if (is31) SpecVersion.VersionFlag.V202012 else SpecVersion.VersionFlag.V4
}

internal class ContractTestEngine(private val settings: ContractTestSettings) {
    private val listeners: List<TestReportListener> = settings.reportListeners
    private val config by lazy { loadRalraroConfigOrNull(settings.configFile) }
    private val metrics = LinkedHashMap<OpenAPIOperation, CtrfOperationMetrics>()
    private val executions = CopyOnWriteArrayList<TestExecutionResult>()

    fun tests(): Stream<DynamicTest> {
        val specs = settings.contractPaths?.split(",")?.filter { it.isNotBlank() }?.map { it.trim() to settings.testBaseURL.orEmpty() }
            ?: config?.specificationSources.orEmpty().flatMap { it.test }.map { it.specFile.path to it.baseUrl.orEmpty() }
        val filter = ScenarioMetadataFilter.from(settings.filter?.takeIf { it.isNotBlank() } ?: config?.testFilter)
        val loadFailures = mutableListOf<DynamicTest>()
        val decisions = mutableListOf<Decision<ContractTest, Scenario>>()
        val included = mutableListOf<Endpoint>()
        val excluded = mutableListOf<Endpoint>()
        val exampleErrors = mutableMapOf<String, Result>()

        specs.forEach { (path, baseUrl) ->
            val spec = try {
                LoadedSpec(path, parseContractFileToFeature(File(path), settings.lenient))
            } catch (e: Throwable) {
                val message = "Could not load specification $path: ${e.message ?: e.javaClass.simpleName}"
                loadFailures += dynamicTest("Load $path") { throw ContractException(message) }
                return@forEach
            }
            exampleErrors[path] = runCatching { checkExamples(spec) }.getOrElse { Result.Failure("Could not check the examples: ${it.message}") }
            spec.feature.scenarios.forEach { scenario ->
                val endpoint = endpointOf(scenario)
                if (!filter.isSatisfiedBy(scenario)) {
                    excluded += endpoint
                    decisions += Decision.Skip(Reasoning(TestSkipReason.EXCLUDED), scenario)
                    return@forEach
                }
                included += endpoint
                val request = buildRequest(spec, scenario)
                decisions += if (request == null) Decision.Skip(Reasoning(TestSkipReason.NO_EXAMPLE), scenario)
                else Decision.Execute(ScenarioTest(scenario, baseUrl, request, spec), scenario)
            }
        }

        included.forEach { metrics[it.toOpenApiOperation()] = CtrfOperationMetrics(0, 0) }
        if (exampleErrors.values.any { it is Result.Failure }) listeners.forEach { it.onExampleErrors(exampleErrors) }
        listeners.forEach { it.onEndpointApis(included, excluded) }
        listeners.forEach { it.onActuator(false) }
        decisions.forEach { d -> listeners.forEach { it.onTestDecision(d) } }

        val tests = decisions.filterIsInstance<Decision.Execute<ScenarioTest, Scenario>>().map { d ->
            val s = d.value.scenario
            dynamicTest(testName(s)) { execute(d.value) }
        }
        return (loadFailures + tests).stream().onClose { finish(included, excluded) }
    }

    private fun endpointOf(s: Scenario) = Endpoint(convertPathParameterStyle(s.path), s.method, s.status, s.requestContentType, s.responseContentType, s.soapActionUnescaped)

    private fun testName(s: Scenario) = if (s.soapActionUnescaped != null) "SOAP ${convertPathParameterStyle(s.path)} ${s.soapActionUnescaped}" else "${s.method} ${convertPathParameterStyle(s.path)} -> ${s.status}" +
        listOfNotNull(s.requestContentType?.let { "request $it" }, s.responseContentType?.let { "response $it" }).joinToString(", ", " (", ")").takeIf { s.requestContentType != null || s.responseContentType != null }.orEmpty()

    /** Inline examples must fit their schemas; each spec gets one result. */
    private fun checkExamples(spec: LoadedSpec): Result {
        val failures = spec.openApi?.paths.orEmpty().flatMap { (path, item) ->
            item.readOperationsMap().flatMap { (method, op) ->
                op.responses.orEmpty().keys.flatMap { status ->
                    spec.responseOf(op, status)?.content.orEmpty().flatMap { (type, media) ->
                        media.examples.orEmpty().keys.mapNotNull { name ->
                            val schema = spec.schema(media.schema) ?: return@mapNotNull null
                            validate(spec, schema, spec.namedExample(media.examples, name) ?: return@mapNotNull null)
                                .takeIf { it.isNotEmpty() }
                                ?.let { Result.Failure(it.joinToString("\n"), breadCrumb = "$method $path -> $status ($type) example $name") }
                        }
                    }
                }
            }
        }
        return Result.fromFailures(failures)
    }

    /**
     * A response example named like a request example (of a parameter or the body) gives that
     * request; without one, the first 2xx response of the operation is tested with sample values.
     */
    private fun buildRequest(spec: LoadedSpec, s: Scenario): HttpRequest? {
        if (s.soapActionUnescaped != null) return soapRequest(s) // WSDL: an envelope from the schema
        val op = spec.operationOf(s) ?: return null
        val params = spec.parametersOf(s)
        val body = s.requestContentType?.let { spec.requestContent(op)[it] }
        val responseExamples = s.responseContentType?.let { spec.responseOf(op, s.status.toString())?.content?.get(it)?.examples }.orEmpty()
        val exampleName = responseExamples.keys.firstOrNull { name ->
            params.any { it.examples?.containsKey(name) == true } || body?.examples?.containsKey(name) == true ||
                (params.none { it.required == true } && body == null)
        }
        val firstSuccess = op.responses.orEmpty().keys.mapNotNull { it.toIntOrNull() }.filter { it in 200..299 }.minOrNull()
        if (exampleName == null && s.status != firstSuccess) return null

        fun valueOf(p: Parameter): JsonNode? = exampleName?.let { spec.namedExample(p.examples, it) }
            ?: spec.exampleNode(p.example)
            ?: if (p.required == true || p.`in` == "path") spec.sample(p.schema ?: p.content?.values?.firstOrNull()?.schema) else null

        var path = convertPathParameterStyle(s.path)
        val query = linkedMapOf<String, String>()
        val headers = linkedMapOf<String, String>()
        params.forEach { p ->
            val value = valueOf(p)?.let { if (it.isValueNode) it.asText() else it.toString() } ?: return@forEach
            when (p.`in`) {
                "path" -> path = path.replace("{${p.name}}", URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20"))
                "query" -> query[p.name] = value
                "header" -> headers[p.name] = value
            }
        }
        val bodyValue = body?.let { media ->
            val node = exampleName?.let { spec.namedExample(media.examples, it) } ?: spec.exampleNode(media.example)
                ?: media.examples?.keys?.firstOrNull()?.let { spec.namedExample(media.examples, it) } ?: spec.sample(media.schema)
            headers["Content-Type"] = s.requestContentType!!
            parsedBody(if (node.isTextual) node.asText() else spec.mapper.writeValueAsString(node))
        } ?: NoBodyValue
        s.responseContentType?.let { headers["Accept"] = it }
        return HttpRequest(s.method.uppercase(), path, headers, bodyValue, query)
    }

    private fun execute(test: ScenarioTest) {
        val s = test.scenario
        LicenseResolver.utilize(if (s.soapActionUnescaped != null) RalraroProtocol.SOAP else RalraroProtocol.HTTP)
        val requestTime = System.currentTimeMillis()
        var failure: Result.Failure? = null
        val actual = try {
            HttpClient(test.baseUrl).use { it.execute(test.request) }
        } catch (e: Exception) {
            failure = Result.Failure("Could not reach ${test.baseUrl}${test.request.path}: ${e.message ?: e.javaClass.simpleName}")
            null
        }
        val responseTime = actual?.let { System.currentTimeMillis() }
        val op = test.spec.operationOf(s)
        val undeclared = actual != null && op?.responses?.let { actual.status.toString() !in it.keys && "default" !in it.keys } == true
        val result = failure ?: check(test.spec, s, actual!!)
        val matches = actual != null && s.matchesStatusAndContentType(actual)
        val operation = if (undeclared) OpenAPIOperation(
            convertPathParameterStyle(s.path), s.method, s.requestContentType, actual!!.status, RalraroProtocol.HTTP,
            actual.contentType()?.substringBefore(';')?.trim()
        ) else endpointOf(s).toOpenApiOperation()
        metrics[operation]?.let { m -> metrics[operation] = CtrfOperationMetrics(m.attempts + 1, m.matches + if (matches) 1 else 0) }
        val record = TestResultRecord(
            if (result is Result.Success) TestResult.Success else if (undeclared) TestResult.MissingInSpec else TestResult.Failed,
            matches, listOf(operation), undeclared
        )
        val execution = TestExecutionResult(testName(s), s, record, result, listOf(test.request), listOfNotNull(actual), requestTime, responseTime)
        executions += execution
        listeners.forEach { it.onTestResult(execution) }
        if (result is Result.Failure) throw AssertionError(result.reportString())
    }

    private fun check(spec: LoadedSpec, s: Scenario, response: HttpResponse): Result {
        if (s.soapActionUnescaped != null) return checkSoapResponse(s, response)
        if (response.status != s.status) {
            return Result.Failure("Expected status ${s.status}, actual was ${response.status}", breadCrumb = "RESPONSE.STATUS")
        }
        val expectedType = s.responseContentType ?: return Result.Success()
        val actualType = response.contentType()?.substringBefore(';')?.trim()
        if (!expectedType.substringBefore(';').trim().equals(actualType, ignoreCase = true)) {
            return Result.Failure("Expected content type $expectedType, actual was ${actualType ?: "none"}", breadCrumb = "RESPONSE.HEADER.Content-Type")
        }
        val schema = spec.operationOf(s)?.let { spec.responseOf(it, s.status.toString()) }?.content?.get(expectedType)?.schema?.let(spec::schema)
        if (schema == null || !expectedType.contains("json")) return Result.Success()
        val body = runCatching { spec.mapper.readTree(response.body.toStringLiteral()) }.getOrNull()
            ?: return Result.Failure("Response body is not valid JSON", breadCrumb = "RESPONSE.BODY")
        val errors = validate(spec, schema, body)
        return if (errors.isEmpty()) Result.Success() else Result.Failure(errors.joinToString("\n"), breadCrumb = "RESPONSE.BODY")
    }

    private fun validate(spec: LoadedSpec, schema: Schema<*>, value: JsonNode): List<String> =
        JsonSchemaFactory.getInstance(spec.version).getSchema(spec.jsonSchema(schema)).validate(value).map { it.message }

    private fun finish(included: List<Endpoint>, excluded: List<Endpoint>) {
        listeners.forEach { it.onTestsComplete() }
        val combined = metrics.mapValues { (op, m) -> settings.previousTestRuns[op]?.let { CtrfOperationMetrics(m.attempts + it.attempts, m.matches + it.matches) } ?: m }
        fun covered(e: Endpoint) = (combined[e.toOpenApiOperation()]?.matches ?: 0) > 0
        fun percent(part: Int, whole: Int) = if (whole == 0) 0 else part * 100 / whole
        included.groupBy { it.path }.forEach { (path, endpoints) ->
            val pathCoverage = percent(endpoints.count(::covered), endpoints.size)
            listeners.forEach { it.onPathCoverageCalculated(path, pathCoverage) }
        }
        val coveredCount = included.count(::covered)
        listeners.forEach { it.onCoverageCalculated(percent(coveredCount, included.size), percent(coveredCount, included.size + excluded.size)) }
        listeners.forEach { it.onGovernance(Result.Success()) }
        settings.reportBaseDirectory?.let { runCatching { writeCtrfReport(File(it), executions) } }
        listeners.forEach { it.onEnd() }
    }
}
