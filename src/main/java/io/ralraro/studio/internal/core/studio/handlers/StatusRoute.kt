/*
 * Answers GET /status with a fixed "OK" status, and checks base URLs, returning them unchanged or
 * throwing ContractException.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.URIValidationResult
import io.ralraro.core.utilities.Utilities
import io.ralraro.studio.internal.core.studio.dto.Status

fun Route.registerStatus() {
    get("/status") {
        call.respond(Status("OK"))
    }
}

fun validateBaseUrl(baseUrl: String): String {
    val uriValidationResult = Utilities.validateTestOrStubUri(baseUrl)
    // Any result other than Success rejects the URL, and its name and message go into the
    // exception text.
    if (uriValidationResult != URIValidationResult.Success) {
        throw ContractException("Invalid baseUrl: ${uriValidationResult.name} - ${uriValidationResult.message}")
    }
    return baseUrl
}
