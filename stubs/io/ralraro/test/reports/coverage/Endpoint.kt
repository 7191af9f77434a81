// Stands in for the maker's test engine: one endpoint (path, method, response) of the spec under test.
package io.ralraro.test.reports.coverage

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.OpenAPIOperation

data class Endpoint(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val soapAction: String? = null,
) {
    fun toOpenApiOperation(): OpenAPIOperation = OpenAPIOperation(
        path, method, requestContentType, responseStatus,
        if (soapAction != null) RalraroProtocol.SOAP else RalraroProtocol.HTTP, responseContentType
    )
}
