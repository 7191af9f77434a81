// Stands in for the maker's stub library: an HTTP mock of OpenAPI specs. A request is answered by
// the first example file it matches, else by the spec operation it matches (a response generated
// from the response schema); a request the operation rejects gets 400 with the mismatch, one no
// operation has gets 404 (missing in spec). Every exchange goes to the listeners. Spec checks and
// value generation are the examples engine's (swagger-parser, networknt json-schema-validator).
package io.ralraro.stub

import application.KeyData
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText as ktorReceiveText
import io.ralraro.core.Feature
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleChecker
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.SchemaTools
import io.ralraro.core.examples.module.SpecModel
import io.ralraro.core.examples.module.SpecOperation
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.soapResponse
import io.ralraro.core.soapScenarioFor
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.jsonNodeToValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.test.HttpClient
import io.ralraro.test.TestResultRecord
import io.swagger.v3.core.util.Json
import java.io.Closeable
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

fun interface RequestHandler {
    fun handleRequest(request: HttpRequest): HttpResponse?
}

class HttpExpectations(val stubs: List<Pair<Feature, List<ScenarioStub>>>)

fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<ScenarioStub>>>): HttpExpectations = HttpExpectations(contractInfo)

class RalraroConfigSource private constructor(private val load: () -> RalraroConfig) {
    val config: RalraroConfig by lazy(load)

    companion object {
        fun fromConfigFile(path: String) = RalraroConfigSource { loadRalraroConfigOrDefault(path) }
        fun fromConfigObject(config: RalraroConfig) = RalraroConfigSource { config }
        val default = RalraroConfigSource { RalraroConfig() }
    }
}

fun endPointFromHostAndPort(host: String, port: Int?, keyData: KeyData?): String =
    "${if (keyData == null) "http" else "https"}://$host${port?.let { ":$it" } ?: ""}"

fun extractPort(url: String): Int? = runCatching { URI(url).port }.getOrNull()?.takeIf { it > 0 }

suspend fun ApplicationCall.receiveText(): String = ktorReceiveText()

sealed class FeatureStubsResult {
    data class Success(val feature: Feature, val scenarioStubs: List<ScenarioStub>) : FeatureStubsResult()
    data class Failure(val stubFile: String, val errorMessage: String) : FeatureStubsResult()
}

/** Parses each spec and loads its example files (its dirs, [dataDirPaths], the config's, `<spec>_examples`), checking each against the spec. */
fun loadContractStubsFromFilesAsResults(
    contractPathDataList: List<ContractPathData>,
    dataDirPaths: List<String>,
    ralraroConfig: RalraroConfig,
    withImplicitStubs: Boolean = false,
): List<FeatureStubsResult> = contractPathDataList.flatMap { data ->
    val specFile = File(data.path)
    val feature = try {
        parseContractFileToFeature(specFile, data.lenientMode)
    } catch (e: Throwable) {
        return@flatMap listOf(FeatureStubsResult.Failure(data.path, exceptionCauseMessage(e)))
    }
    val dirs = (data.exampleDirs + dataDirPaths + ralraroConfig.getStubExampleDirs(specFile)).map(::File) +
        listOfNotNull(ExampleModule.defaultExampleDir(specFile).takeIf { withImplicitStubs })
    val files = dirs.distinctBy { it.absoluteFile.normalize() }
        .flatMap { dir -> dir.listFiles { f -> f.isFile && f.extension == "json" }?.sortedBy { it.name }.orEmpty() }
    val model = specModelOf(feature)
    val loaded = files.map { file ->
        try {
            val stub = ScenarioStub.readFromFile(file)
            val failures = model?.let { ExampleChecker.check(it, Json.mapper().readTree(file), false) }.orEmpty()
            if (failures.isEmpty()) stub
            else FeatureStubsResult.Failure(file.path, failures.joinToString("\n") { f ->
                ">> ${f.breadCrumbs.joinToString(".")}\n${f.errorMessages.joinToString("\n")}"
            })
        } catch (e: Throwable) {
            FeatureStubsResult.Failure(file.path, exceptionCauseMessage(e))
        }
    }
    listOf(FeatureStubsResult.Success(feature, loaded.filterIsInstance<ScenarioStub>())) + loaded.filterIsInstance<FeatureStubsResult.Failure>()
}

object API {
    fun loadContractStubsFromFilesAsResults(contractPaths: List<ContractPathData>, workingDirectory: List<String>, ralraroConfig: RalraroConfig, isHttp: Boolean = true) =
        io.ralraro.stub.loadContractStubsFromFilesAsResults(contractPaths, workingDirectory, ralraroConfig, withImplicitStubs = isHttp)
}

internal fun specModelOf(feature: Feature): SpecModel? =
    File(feature.path).takeIf { it.extension.lowercase() in OPENAPI_FILE_EXTENSIONS && it.isFile }?.let { SpecModel.load(it) }

class HttpStub(
    private val features: List<Feature>,
    private val httpExpectations: HttpExpectations = contractInfoToHttpExpectations(features.map { it to emptyList() }),
    private val host: String = "localhost",
    private val port: Int = 9000,
    private val strictMode: Boolean = false,
    ralraroConfigSource: RalraroConfigSource? = null,
    initialReconnectDelay: Long = 0,
    maxReconnectDelay: Long = 0,
    private val listeners: List<MockEventListener> = emptyList(),
    ralraroConfig: RalraroConfigSource? = null,
    timeoutMillis: Long = 0,
    gracefulRestartTimeoutInMs: Long = 0,
    keyData: KeyData? = null,
) : Closeable {
    val requestHandlers: MutableList<RequestHandler> = CopyOnWriteArrayList()
    private val records = CopyOnWriteArrayList<TestResultRecord>()
    private val models = features.associateWith { specModelOf(it) }
    private val server = ExchangeServer(host, port, keyData, ::respond)
    val endPoint: String = endPointFromHostAndPort(host, server.port, keyData)
    val client: HttpClient = HttpClient(endPointFromHostAndPort(if (host == "0.0.0.0") "localhost" else host, server.port, keyData))

    fun ctrfTestResultRecords(): List<TestResultRecord> = records.toList()

    fun printStartupMessage() = logger.log("Stub server is running on $endPoint. Ctrl + C to stop.")

    override fun close() = server.close()

    private class Answer(val response: HttpResponse, val result: Result, val stubResult: TestResult, val scenario: Scenario?, val details: String)

    private fun respond(request: HttpRequest): HttpResponse {
        requestHandlers.firstNotNullOfOrNull { it.handleRequest(request) }?.let { return it }
        val requestTime = System.currentTimeMillis()
        val answer = try { answer(request) } catch (e: Throwable) {
            Answer(HttpResponse(500, exceptionCauseMessage(e)), Result.Failure(exceptionCauseMessage(e)), TestResult.Failed, null, exceptionCauseMessage(e))
        }
        records.add(TestResultRecord(answer.stubResult, answer.stubResult == TestResult.Success, emptyList()))
        val event = MockEvent(
            "${request.method} ${request.path} -> ${answer.response.status}", answer.details, answer.result, answer.stubResult,
            requestTime, System.currentTimeMillis(), request, answer.response, answer.scenario,
        )
        listeners.forEach { runCatching { it.onRespond(event) }.onFailure { e -> logger.log(e, "Mock listener failed") } }
        return answer.response
    }

    private fun answer(request: HttpRequest): Answer {
        httpExpectations.stubs.forEach { (feature, stubs) ->
            stubs.firstOrNull { it.matches(request) }?.let { stub ->
                val response = withContentType(stub.responseElsePartialResponse())
                val op = models[feature]?.find(request.method.orEmpty(), request.path.orEmpty())
                return Answer(response, Result.Success(), TestResult.Success, scenarioOf(feature, op, request, response.status),
                    "Answered from example ${stub.filePath ?: stub.nameOrFileName}")
            }
        }
        for (feature in features) {
            if (feature.scenarios.any { it.soapActionUnescaped != null }) { // WSDL: answered per SOAPAction
                val soap = soapScenarioFor(feature, request) ?: continue
                val response = soapResponse(soap, request) ?: continue
                return Answer(response, Result.Success(), TestResult.Success, soap, "Generated for SOAPAction ${soap.soapActionUnescaped} in ${feature.path}")
            }
            val model = models[feature] ?: continue
            val op = model.find(request.method.orEmpty(), request.path.orEmpty()) ?: continue
            val failures = ExampleChecker.check(model, requestTree(request, op), false).filter { it.breadCrumbs.firstOrNull() == ScenarioStub.REQUEST }
            if (failures.isNotEmpty()) {
                val report = failures.joinToString("\n\n") { ">> ${it.breadCrumbs.joinToString(".")}\n${it.errorMessages.joinToString("\n")}" }
                val response = HttpResponse(400, mapOf("Content-Type" to "text/plain"), StringValue(report))
                return Answer(response, Result.Failure(report), TestResult.Failed, scenarioOf(feature, op, request, null), report)
            }
            if (strictMode) {
                val report = "No example matched ${request.method} ${request.path}, and the stub is in strict mode"
                return Answer(HttpResponse(400, mapOf("Content-Type" to "text/plain"), StringValue(report)), Result.Failure(report), TestResult.Failed, scenarioOf(feature, op, request, null), report)
            }
            val response = generatedResponse(op)
            return Answer(response, Result.Success(), TestResult.Success, scenarioOf(feature, op, request, response.status), "Generated from ${op.method.uppercase()} ${op.path} in ${feature.path}")
        }
        val report = "No operation in the specification matches ${request.method} ${request.path}"
        return Answer(HttpResponse(404, mapOf("Content-Type" to "text/plain"), StringValue(report)), Result.Failure(report), TestResult.MissingInSpec, null, report)
    }

    private fun scenarioOf(feature: Feature, op: SpecOperation?, request: HttpRequest, status: Int?): Scenario? {
        val candidates = feature.scenarios.filter {
            it.method.equals(request.method, true) && (it.path == op?.path || HttpPathPattern(it.path).matches(request.path.orEmpty()))
        }
        return candidates.firstOrNull { it.status == status } ?: candidates.firstOrNull()
    }

    private fun requestTree(request: HttpRequest, op: SpecOperation) =
        Json.mapper().readTree(ScenarioStub(request, HttpResponse(op.statuses.firstNotNullOfOrNull { it.toIntOrNull() } ?: 200)).toJSON().toStringLiteral())

    private fun generatedResponse(op: SpecOperation): HttpResponse {
        val (status, apiResponse) = op.operation.responses.orEmpty().entries
            .sortedBy { (code, _) -> code.toIntOrNull()?.let { if (it in 200..299) it - 1000 else it } ?: 999 }
            .firstOrNull()?.let { (code, r) -> (code.toIntOrNull() ?: 200) to r } ?: return HttpResponse(200)
        val headers = apiResponse.headers.orEmpty().mapValues { (_, h) -> SchemaTools.generate(h.schema).asText() }
        val (contentType, media) = apiResponse.content?.entries?.firstOrNull()?.toPair() ?: return HttpResponse(status, headers)
        val body = SchemaTools.generate(media.schema).let { if (it.isTextual) StringValue(it.asText()) else jsonNodeToValue(it) }
        return HttpResponse(status, headers + ("Content-Type" to contentType), body)
    }

    private fun withContentType(response: HttpResponse): HttpResponse =
        if (response.contentType() == null && (response.body is JSONObjectValue || response.body is JSONArrayValue))
            response.copy(headers = response.headers + ("Content-Type" to "application/json"))
        else response
}

private fun ScenarioStub.matches(actual: HttpRequest): Boolean {
    val expected = requestElsePartialRequest()
    if (!expected.method.equals(actual.method, ignoreCase = true)) return false
    if (!HttpPathPattern(expected.path.orEmpty()).matches(actual.path.orEmpty())) return false
    if (!expected.queryParams.all { (k, v) -> actual.queryParams[k] == v }) return false
    if (!expected.headers.all { (k, v) -> actual.headers.getCaseInsensitive(k)?.value?.substringBefore(';')?.trim() == v.substringBefore(';').trim() }) return false
    return expected.body is NoBodyValue || bodyMatches(expected.body, actual.body, isPartial)
}

private fun bodyMatches(expected: Value, actual: Value, partial: Boolean): Boolean = when {
    expected is JSONObjectValue && actual is JSONObjectValue ->
        (partial || expected.jsonObject.keys == actual.jsonObject.keys) &&
            expected.jsonObject.all { (k, v) -> actual.jsonObject[k]?.let { bodyMatches(v, it, partial) } == true }
    expected is JSONArrayValue && actual is JSONArrayValue ->
        expected.list.size == actual.list.size && expected.list.zip(actual.list).all { (e, a) -> bodyMatches(e, a, partial) }
    else -> expected.toStringLiteral() == actual.toStringLiteral()
}
