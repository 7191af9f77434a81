// Stands in for the maker's reporter library: the identity of one OpenAPI operation and response,
// the key under which coverage counts attempts and matches.
package io.ralraro.reporter.model

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.internal.dto.operation.APIOperation

data class OpenAPIOperation(
    val path: String,
    val method: String,
    val contentType: String?,
    val responseCode: Int,
    val protocol: RalraroProtocol,
    val responseContentType: String?,
) : APIOperation
