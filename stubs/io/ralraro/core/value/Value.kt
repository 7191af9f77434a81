// Stands in for the maker's core value model: the parsed form of JSON/YAML bodies and example
// files (objects, arrays, strings, numbers, booleans, null), each able to print itself as JSON text.
package io.ralraro.core.value

import io.ralraro.core.utilities.valueToJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

interface Value {
    fun toStringLiteral(): String
}

private val prettyJson = Json { prettyPrint = true }

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = prettyJson.encodeToString(JsonElement.serializer(), valueToJsonElement(this))
    override fun toString(): String = toStringLiteral()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = prettyJson.encodeToString(JsonElement.serializer(), valueToJsonElement(this))
    override fun toString(): String = toStringLiteral()
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral(): String = string
    override fun toString(): String = string
}

data class NumberValue(val number: Number) : Value {
    override fun toStringLiteral(): String = number.toString()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral(): String = booleanValue.toString()
}

object NullValue : Value {
    override fun toStringLiteral(): String = "null"
}

/** The shared empty text value (compared by identity in TrafficRule). */
val emptyString = StringValue("")
