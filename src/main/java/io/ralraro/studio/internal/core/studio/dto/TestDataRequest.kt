/*
 * Holds one API operation (path, method, status, content types) with match and attempt counts, and
 * turns it into filter expressions, an OpenAPI identifier or a previous-run operation/metrics
 * pair. combinedOpenApiFilter maps OpenAPI exclusions through the secondary constructor and ANDs
 * their negated filters onto an existing filter.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.config.nonNullElse
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.studio.internal.core.studio.spec.SpecType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestDataRequest(
    val path: String,
    val method: String,
    val response: String?,
    val requestContentType: String? = null,
    @SerialName("_responseContentType") val responseContentType: String? = null,
    val matches: Int? = 0,
    val attempts: Int? = 0,
    val isExcluded: Boolean? = false
) {
    /**
     * Leaves matches, attempts and isExcluded at their defaults of 0, 0 and false.
     */
    constructor(data: DataRepresentation.OpenApiDataRepresentation) : this(
        path = data.path,
        method = data.method,
        response = data.response,
        requestContentType = data.requestContentType,
        responseContentType = data.responseContentType
    )

    companion object {
        fun combinedOpenApiFilter(existing: String?, exclusions: List<DataRepresentation>): String? {
            // Non-OpenAPI representations are dropped, and an empty result becomes null rather
            // than an empty string. Two exclusions give "!( PATH='/a' && METHOD='GET' ) && !(
            // PATH='/b' && METHOD='POST' )".
            val combinedOpenApiExclusion = exclusions
                .filterIsInstance<DataRepresentation.OpenApiDataRepresentation>()
                .map(::TestDataRequest)
                .takeIf { it.isNotEmpty() }
                ?.joinToString(" && ") { it.toExcludeFilter() }
            // An empty existing filter counts as absent.
            val normalizedExisting = existing?.takeIf { it.isNotEmpty() }

            // When both parts are present, the lambda drops any blank part and joins the rest with
            // " && ".
            return nonNullElse(normalizedExisting, combinedOpenApiExclusion) { existing, exclusion ->
                listOf(existing, exclusion)
                    .filter { it.isNotBlank() }
                    .joinToString(" && ")
            }
        }
    }

    fun toExcludeFilter(): String {
        // For path /p and method GET this gives "!( PATH='/p' && METHOD='GET' )".
        return toFilterList().joinToString(prefix = "!( ", separator = " && ", postfix = " )")
    }

    fun toIncludeFilter(): String {
        return toFilterList().joinToString(prefix = "( ", separator = " && ", postfix = " )")
    }

    /**
     * A null response becomes an empty string.
     */
    fun toOpenApiIdentifier(): DataRepresentation.OpenApiDataRepresentation {
        return DataRepresentation.OpenApiDataRepresentation(
            path = path,
            method = method,
            response = response.orEmpty(),
            requestContentType = requestContentType,
            responseContentType = responseContentType
        )
    }

    fun toPreviousRunMetrics(specType: SpecType): Pair<OpenAPIOperation, CtrfOperationMetrics> {
        // Null counts are read as 0.
        val metrics = CtrfOperationMetrics(attempts ?: 0, matches ?: 0)
        val operation = OpenAPIOperation(
            path,
            method,
            requestContentType,
            // 1000 stands in when the response is missing or not a number
            response?.toIntOrNull() ?: 1000,
            specType.toProtocol(),
            responseContentType
        )
        return operation to metrics
    }

    /**
     * Path and method are always added; each of the other three clauses is added only when its
     * value is non-null, in this fixed order.
     */
    private fun toFilterList(): List<String> {
        val filters = mutableListOf<String>()
        filters.add("PATH='${path}'")
        filters.add("METHOD='$method'")

        requestContentType?.let { requestContentType ->
            filters.add("REQUEST-BODY.CONTENT-TYPE='$requestContentType'")
        }

        response?.let { response ->
            filters.add("STATUS='${response}'")
        }

        responseContentType?.let { responseContentType ->
            filters.add("RESPONSE.CONTENT-TYPE='$responseContentType'")
        }

        return filters
    }
}
