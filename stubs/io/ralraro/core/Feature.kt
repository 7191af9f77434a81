// Stands in for the maker's core library: a contract as a Feature of Scenarios (one per path, method,
// request content type, status and response content type), read from OpenAPI files through
// swagger-parser; .wsdl files go to the SOAP reader (wsdlContractToFeature).
package io.ralraro.core

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.OperationMetadata
import io.ralraro.core.pattern.ContractException
import io.ralraro.stub.inlineExamplesOf
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import java.io.File

/** Shared lookups for a spec's components (the OpenAPI model the scenarios come from). */
open class Resolver(val openApi: OpenAPI? = null)

/** A path template in OpenAPI style ("/pets/{id}"). */
data class HttpPathPattern(val path: String) {
    private val regex by lazy {
        Regex(path.trimEnd('/').split("/").joinToString("/") { seg ->
            if (seg.startsWith("{") && seg.endsWith("}")) "[^/]+" else Regex.escape(seg)
        } + "/?")
    }

    fun matches(requestPath: String): Boolean = regex.matches(requestPath.substringBefore('?'))
    fun toOpenApiPath(): String = path
    override fun toString(): String = path
}

data class HttpRequestPattern(val httpPathPattern: HttpPathPattern?, val method: String?)

data class Scenario(
    val name: String,
    val path: String,
    val method: String,
    val status: Int,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val operationMetadata: OperationMetadata? = null,
    val soapActionUnescaped: String? = null,
    val ignoreFailure: Boolean = false,
    val resolver: Resolver = Resolver(),
    val operation: Operation? = null,
    val specification: String? = null,
) {
    val httpRequestPattern: HttpRequestPattern get() = HttpRequestPattern(HttpPathPattern(path), method)

    /** The response has this scenario's status and (ignoring parameters) its content type. */
    fun matchesStatusAndContentType(response: HttpResponse): Boolean {
        if (response.status != status) return false
        val expected = responseContentType ?: return true
        val actual = response.contentType()?.substringBefore(';')?.trim() ?: return false
        return actual.equals(expected.substringBefore(';').trim(), ignoreCase = true)
    }
}

data class Feature(
    val scenarios: List<Scenario> = emptyList(),
    val name: String = "",
    val path: String = "",
    val openApi: OpenAPI? = null,
) {
    fun toOpenApi(): OpenAPI = openApi ?: throw ContractException("Feature $name has no OpenAPI form")

    fun loadInlineExamplesAsStub(): List<Any> = inlineExamplesOf(this)
}

/** Reads an OpenAPI file (yaml, yml, json) or a WSDL file into a Feature. */
fun parseContractFileToFeature(file: File, lenientMode: Boolean = false): Feature = when (file.extension.lowercase()) {
    in OPENAPI_FILE_EXTENSIONS -> OpenApiSpecification.fromFile(file.path, lenientMode).let {
        if (lenientMode) it.toFeatureLenient().first else it.toFeature()
    }
    "wsdl" -> wsdlContractToFeature(file)
    else -> throw ContractException("Unsupported contract file ${file.path}")
}

fun parseContractFileToFeature(path: String, lenientMode: Boolean = false): Feature =
    parseContractFileToFeature(File(path), lenientMode)
