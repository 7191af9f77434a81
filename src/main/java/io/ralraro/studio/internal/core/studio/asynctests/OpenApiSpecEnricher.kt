/*
 * Adds an undeclared response to an OpenAPI spec file from recorded test traffic, then updates the
 * stored test data. enrich loads an event's tests from ContractTestService and keeps those
 * matching the operation, all of which must carry the undeclared-response qualifier. It turns each
 * into a NamedStub and passes them to enrichSpecFile. enrichSpecFile derives an OpenAPI fragment
 * by converting the stubs to a Gherkin feature and back, flattens its response parts into plain
 * maps with a shared Jackson mapper, and has OpenApiFileEditor write the response into the file.
 * Only after the file is rewritten does enrich strip the qualifier and save, so an earlier failure
 * leaves stored data unchanged.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ktor.http.HttpStatusCode
import io.ralraro.arazzo.internal.serialization.mixins.ArazzoObjectMixin
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NamedStub
import io.ralraro.core.NoBodyValue
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.parseGherkinStringToFeature
import io.ralraro.core.toGherkinFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.tooling.spec.editing.operations.undeclared.OpenApiFileEditor
import io.ralraro.openapi.tooling.spec.editing.operations.undeclared.UndeclaredResponseSpec
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation.OpenApiDataRepresentation
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichResponse
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.responses.ApiResponse
import java.io.File

class OpenApiSpecEnricher(private val dataSource: ContractTestService) {
    fun enrich(eventId: String, request: OpenApiSpecEnrichRequest): OpenApiSpecEnrichResponse {
        // Results are pairs of a file path and that file's entries, as the destructuring below
        // shows.
        val selectedTestData = dataSource.loadMatchingTests(eventId, request.identifier)
        if (selectedTestData.isEmpty()) {
            throw ContractException(
                "No test data found for event id $eventId and operation ${request.identifier.method} ${request.identifier.path}",
                breadCrumb = request.identifier.serializeToKey(),
            )
        }

        // Entries from all files are flattened before filtering, so the qualifier check spans
        // every file at once.
        val observedStubs = selectedTestData
            .flatMap { (_, testData) -> testData }
            .let { filterByIdentifier(it, eventId, request.identifier) }
            .map { toNamedStub(it, request.identifier) }

        enrichSpecFile(File(request.specFile), request.identifier, observedStubs)

        // Each file keeps its entries in order; takeIf yields null only for entries with the
        // requested identifier, and the elvis then strips their qualifier.
        val updatedTestData = selectedTestData.map { (filePath, originalTestData) ->
            filePath to originalTestData
                .map { current ->
                    current.takeIf { it.identifier != request.identifier } ?: stripUndeclaredQualifier(current)
                }
        }
        dataSource.saveTestData(eventId, updatedTestData)

        return OpenApiSpecEnrichResponse(request.identifier.path)
    }


    private fun filterByIdentifier(
        testData: List<TestData>,
        eventId: String,
        identifier: OpenApiDataRepresentation
    ): List<TestData> {
        // One matching entry without the qualifier rejects the whole request instead of being
        // skipped.
        val matchingDrilldowns = testData.filter { it.identifier == identifier }
        if (matchingDrilldowns.isEmpty()) {
            throw ContractException("No matching data found for event id $eventId and drilldown ${identifier.serializeToKey()}", identifier.serializeToKey())
        }

        if (matchingDrilldowns.any { !it.hasUndeclaredResponseQualifier() }) {
            throw ContractException("All selected drilldown results must contain undeclared response qualifier", identifier.serializeToKey())
        }

        return matchingDrilldowns
    }

    private fun TestData.hasUndeclaredResponseQualifier(): Boolean {
        return qualifiers.any { it == CtrfTestQualifiers.UNDECLARED_RESPONSE }
    }

    private fun stripUndeclaredQualifier(testData: TestData): TestData {
        // filterNot removes every occurrence of the qualifier, not just the first.
        return testData.copy(qualifiers = testData.qualifiers.filterNot { it == CtrfTestQualifiers.UNDECLARED_RESPONSE })
    }

    private fun toNamedStub(testData: TestData, identifier: OpenApiDataRepresentation): NamedStub {
        // Only the first recorded request and response are used; a missing request falls back to a
        // bodyless one built from the identifier, but a missing response is an error.
        val request = parseRequest(testData.request.firstOrNull()) ?: HttpRequest(identifier.method, identifier.path, body = NoBodyValue)
        val response = parseResponse(testData.response.firstOrNull())
            ?: throw ContractException("Unable to parse observed response for ${testData.name}")

        // The stub is named after the status text, e.g. 404 becomes "Not Found".
        return NamedStub(
            name = HttpStatusCode.fromValue(response.status).description,
            stub = ScenarioStub(
                request = request,
                response = response,
            )
        )
    }

    private fun parseResponse(data: IOData?): HttpResponse? {
        // Absent data or raw value gives null for the caller's fallback, while a raw value that is
        // not a JSON object is an error.
        val rawValue = data?.rawValue ?: return null

        if (rawValue !is JSONObjectValue) throw ContractException("Http Response is not a JSON object")
        return HttpResponse.fromJSONLenient(rawValue.jsonObject).dropIrrelevantHeaders()
    }

    private fun parseRequest(data: IOData?): HttpRequest? {
        val rawValue = data?.rawValue ?: return null

        if (rawValue !is JSONObjectValue) throw ContractException("Http Request is not a JSON object")
        return HttpRequest.fromJSONLenient(rawValue.jsonObject).dropIrrelevantHeaders()
    }

    /**
     * Overwrites the given file in place and returns the same File object.
     */
    fun enrichSpecFile(file: File, identifier: OpenApiDataRepresentation, interactions: List<NamedStub>): File {
        // A missing file fails through check with IllegalStateException; the other file problems
        // and an empty interaction list fail through require with IllegalArgumentException.
        validateSpecFile(file)
        require(interactions.isNotEmpty()) { "At least one interaction required to enrich OAS with undeclared response" }

        val specEditor = OpenApiFileEditor(file)
        val (apiResponse, api) = extractResponseAndApi(identifier, interactions)
        // Only the first media type of the derived response is carried over; with no content it is
        // null and the content map stays empty.
        val mediaTypeEntry = apiResponse.content.orEmpty().keys.firstOrNull()
        specEditor.addUndeclaredResponse(
            path = identifier.path,
            method = identifier.method,
            spec = UndeclaredResponseSpec(
                statusCode = identifier.response,
                mediaTypeName = mediaTypeEntry,
                description = apiResponse.description,
                headers = apiResponse.headers.orEmpty().convert(),
                content = mediaTypeEntry?.let { apiResponse.content.orEmpty().getValue(it).convert() }.orEmpty(),
                schemaDefinitions = api.components?.schemas.orEmpty().convert()
            )
        )
        file.writeText(specEditor.render())
        return file
    }

    private fun extractResponseAndApi(identifier: OpenApiDataRepresentation, interactions: List<NamedStub>): Pair<ApiResponse, OpenAPI> {
        // The observed stubs become a Gherkin feature that is parsed back and converted, so the
        // response shape is inferred from the examples.
        val api = parseGherkinStringToFeature(toGherkinFeature(name = "Observed examples", stubs = interactions)).toOpenApi()

        // The first path and first operation are taken without looking them up; the identifier
        // only appears in the error messages.
        val pathItem = api.paths.values.firstOrNull() ?: throw ContractException("Couldn't find path ${identifier.path}")
        val operation = pathItem.readOperations().firstOrNull() ?: throw ContractException("Couldn't find operation ${identifier.method} ${identifier.path}")
        // With no derived response for the status code, an empty ApiResponse is used, so
        // description is null and headers and content convert to empty maps.
        return (operation.responses?.get(identifier.response) ?: ApiResponse()) to api
    }

    private fun validateSpecFile(file: File) {
        check(file.exists()) { "Spec file ${file.absolutePath} does not exist" }
        require(file.isFile) { "Spec file ${file.absolutePath} must be a file" }
        require(file.canRead()) { "Spec file ${file.absolutePath} must be read" }
        // File.extension is the text after the last dot and must match an entry of
        // OPENAPI_FILE_EXTENSIONS exactly.
        require(file.extension in OPENAPI_FILE_EXTENSIONS) { "Spec file ${file.absolutePath} must be an OpenAPI file" }
    }

    /**
     * Converts swagger model objects into plain maps; NON_EMPTY inclusion drops null and empty
     * properties along the way.
     */
    private fun Any?.convert(): Map<String, Any> {
        return currentMapper.convertValue(this, currentMapType)
    }

    companion object {
        /**
         * Built once, under a lock, so concurrent first requests share one finished mapper.
         */
        private val objectMapper: Lazy<ObjectMapper> = lazy {
            // Copying keeps the configuration below off the mapper shared through Json.mapper(); a
            // plain ObjectMapper is the fallback.
            val mapper: ObjectMapper = Json.mapper()?.copy() ?: ObjectMapper()
            mapper.registerKotlinModule()
            mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
            // Registering the mixin for Any applies it to every type the mapper handles.
            mapper.addMixIn(Any::class.java, ArazzoObjectMixin::class.java)
            mapper
        }

        private val currentMapper: ObjectMapper
            get() = objectMapper.value

        /**
         * Resolved once, after the mapper exists, so conversions reuse the same map type.
         */
        private val mapJavaType: Lazy<JavaType> = lazy {
            currentMapper.typeFactory.constructType(MapTypeReference())
        }

        private val currentMapType: JavaType
            get() = mapJavaType.value

        /**
         * A named TypeReference subclass keeps the full Map<String, Any> generic type available at
         * runtime.
         */
        private class MapTypeReference : TypeReference<Map<String, Any>>()
    }
}
