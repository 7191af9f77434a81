// Stands in for the maker's core utilities: URI checks for test and stub base URLs, and text helpers.
package io.ralraro.core.utilities

import java.net.URI

enum class URIValidationResult(val message: String) {
    Success("This URI is valid"),
    URIParsingError("The URI could not be parsed"),
    InvalidURLSchemeError("The scheme must be http or https"),
    InvalidPortError("The port must be between 1 and 65535");
}

object Utilities {
    fun validateTestOrStubUri(uri: String): URIValidationResult {
        val parsed = try { URI(uri) } catch (e: Exception) { return URIValidationResult.URIParsingError }
        if (parsed.scheme?.lowercase() !in listOf("http", "https")) return URIValidationResult.InvalidURLSchemeError
        if (parsed.host.isNullOrBlank()) return URIValidationResult.URIParsingError
        if (parsed.port != -1 && parsed.port !in 1..65535) return URIValidationResult.InvalidPortError
        return URIValidationResult.Success
    }

    fun capitalizeFirstChar(text: String): String = io.ralraro.core.utilities.capitalizeFirstChar(text)
}

fun capitalizeFirstChar(text: String): String = text.replaceFirstChar { it.uppercase() }

/** The message of the exception joined with those of its causes. */
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }
        .mapNotNull { it.message ?: it.javaClass.simpleName }
        .distinct()
        .joinToString(": ")
