// Stands in for the maker's AsyncAPI library (obfuscated name kept): one message on a topic — payload and headers.
package io.ralraro.async.a.g

import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class j(val topic: String?, val payload: Value?, val headers: Map<String, String> = emptyMap()) {
    fun cI(): Value? = payload
    fun a(payload: Value?): j = copy(payload = payload)
    /** The message as one value: topic, headers and payload. */
    fun a(operation: Any?, resolver: Resolver): Value = JSONObjectValue(
        listOfNotNull(topic?.let { "topic" to StringValue(it) },
            headers.takeIf { it.isNotEmpty() }?.let { h -> "headers" to JSONObjectValue(h.mapValues { StringValue(it.value) }) },
            payload?.let { "payload" to it }).toMap()
    )
    fun toStringLiteral(): String = payload?.toStringLiteral() ?: ""
}
