// Stands in for the maker's core library: the HTTP request and response models shared by tests,
// mocks and the proxy, with their JSON form (toJSON / fromJSONLenient round-trip) and log text.
package io.ralraro.core

import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.serialization.json.Json

/** The body of a message that has none. */
object NoBodyValue : Value {
    override fun toStringLiteral(): String = ""
    override fun toString(): String = ""
}

private val irrelevantHeaders = setOf("content-length", "host", "connection", "transfer-encoding", "date", "accept-encoding", "user-agent", "keep-alive")

private fun Map<String, String>.contentTypeHeader(): String? = getCaseInsensitive("Content-Type")?.value

private fun Value.bodyText(): String = if (this is NoBodyValue) "" else toStringLiteral()

/** Text bodies that hold JSON become JSON values; others stay text. */
fun parsedBody(text: String?): Value = when {
    text.isNullOrEmpty() -> NoBodyValue
    else -> runCatching { toValue(Json.parseToJsonElement(text)) }.getOrNull()
        ?.takeIf { it is JSONObjectValue || it is JSONArrayValue } ?: StringValue(text)
}

private fun headersToJson(headers: Map<String, String>) = JSONObjectValue(headers.mapValues { StringValue(it.value) })

private fun Map<String, Value>.stringMap(key: String): Map<String, String> =
    (this[key] as? JSONObjectValue)?.jsonObject?.mapValues { it.value.toStringLiteral() } ?: emptyMap()

data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: Map<String, String> = emptyMap(),
) {
    fun contentType(): String? = headers.contentTypeHeader()

    fun dropIrrelevantHeaders(): HttpRequest = copy(headers = headers.filterKeys { it.lowercase() !in irrelevantHeaders })

    fun queryString(): String = queryParams.entries.joinToString("&") { "${it.key}=${it.value}" }

    fun toLogString(): String = buildString {
        append("$method $path")
        if (queryParams.isNotEmpty()) append("?").append(queryString())
        headers.forEach { (k, v) -> append("\n$k: $v") }
        if (body !is NoBodyValue) append("\n\n").append(body.bodyText())
    }

    fun toJSON(): JSONObjectValue = JSONObjectValue(buildMap {
        put("method", StringValue(method.orEmpty()))
        put("path", StringValue(path.orEmpty()))
        if (queryParams.isNotEmpty()) put("query", headersToJson(queryParams))
        if (headers.isNotEmpty()) put("headers", headersToJson(headers))
        if (body !is NoBodyValue) put("body", body)
    })

    companion object {
        fun fromJSONLenient(json: Map<String, Value>): HttpRequest = HttpRequest(
            method = json["method"]?.toStringLiteral(),
            path = json["path"]?.toStringLiteral(),
            headers = json.stringMap("headers"),
            body = json["body"] ?: NoBodyValue,
            queryParams = json.stringMap("query"),
        )
    }
}

data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
) {
    constructor(status: Int, body: String, headers: Map<String, String> = emptyMap()) : this(status, headers, parsedBody(body))

    fun contentType(): String? = headers.contentTypeHeader()

    fun dropIrrelevantHeaders(): HttpResponse = copy(headers = headers.filterKeys { it.lowercase() !in irrelevantHeaders })

    fun toLogString(): String = buildString {
        append(status)
        headers.forEach { (k, v) -> append("\n$k: $v") }
        if (body !is NoBodyValue) append("\n\n").append(body.bodyText())
    }

    fun toJSON(): JSONObjectValue = JSONObjectValue(buildMap {
        put("status", NumberValue(status))
        if (headers.isNotEmpty()) put("headers", headersToJson(headers))
        if (body !is NoBodyValue) put("body", body)
    })

    companion object {
        fun fromJSONLenient(json: Map<String, Value>): HttpResponse = HttpResponse(
            status = json["status"]?.toStringLiteral()?.toDoubleOrNull()?.toInt() ?: 0,
            headers = json.stringMap("headers"),
            body = json["body"] ?: NoBodyValue,
        )
    }
}
