// Stands in for the maker's stub library: the outcome of a request or response hook (the value
// before and after the hook, and its errors), as log text and as a JSON value.
package io.ralraro.stub

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class InterceptorResult<T>(
    val name: String,
    val originalValue: T?,
    val processedValue: T?,
    val errors: List<Any?> = emptyList(),
) {
    fun toValue(): Value = JSONObjectValue(buildMap {
        put("name", StringValue(name))
        originalValue?.let { put("originalValue", StringValue(it.toString())) }
        processedValue?.let { put("processedValue", StringValue(it.toString())) }
        if (errors.isNotEmpty()) put("errors", JSONArrayValue(errors.map { StringValue(it.toString()) }))
    })

    fun toLogString(): String = buildString {
        append("Hook $name")
        originalValue?.let { append("\nBefore:\n$it") }
        processedValue?.let { append("\nAfter:\n$it") }
        errors.forEach { append("\nError: $it") }
    }
}
