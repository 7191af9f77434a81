/*
 * Captures one proxied HTTP exchange as a serializable record. The secondary constructor derives
 * the display fields from the raw path, method, status, request and response. It normalizes the
 * path through OpenApiPath but keeps the raw path as well, and it gets the traffic kind from
 * TrafficClassifier.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.utilities.OpenApiPath
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.studio.internal.core.studio.spec.TrafficClassifier
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties are written under underscore-prefixed JSON keys ("_originalPath", "_type",
 * "_responseContentType"), and the rest use their property names.
 */
@Serializable
data class ProxyData(
    val name: String,
    val details: String,
    val time: String,
    val path: String,
    @SerialName("_originalPath")
    val originalPath: String,
    @SerialName("_type")
    val kind: TrafficKind,
    val requestContentType: String?,
    @SerialName("_responseContentType")
    val responseContentType: String?,
    val method: String,
    val status: Int,
    val request: IOData,
    val response: IOData
) {
    /**
     * With method "get" and status 200, name becomes "GET 200" while method stays "get". The path
     * is normalized twice, once for details and once for path, and time is stamped from the local
     * clock when this constructor runs.
     */
    constructor(path: String, method: String, status: Int, request: HttpRequest, response: HttpResponse) : this(
        name = "${method.uppercase()} $status",
        details = "${method.uppercase()} ${OpenApiPath.from(path).normalize().toPath()} -> $status",
        time = LocalDateTime.now().format(timeFormatter),
        path = OpenApiPath.from(path).normalize().toPath(),
        originalPath = path,
        kind = TrafficClassifier.classify(request, response),
        requestContentType = request.contentType(),
        responseContentType = response.contentType(),
        method = method,
        status = status,
        request = IOData(request),
        response = IOData(response)
    )

    companion object {
        // Shared by every ProxyData built, which is safe as the formatter is immutable. The pattern
        // gives local time with no zone, e.g. "2024-01-05 14:03:09".
        private val timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
