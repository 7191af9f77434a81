// Stands in for the maker's core utilities: the shared YAML mapper (Jackson) and conversions between
// the core Value model, kotlinx JsonElement and Jackson trees.
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

val yamlMapper: ObjectMapper = YAMLMapper().registerKotlinModule()

fun toValue(element: JsonElement): Value = when (element) {
    is JsonNull -> NullValue
    is JsonObject -> JSONObjectValue(element.mapValues { toValue(it.value) })
    is JsonArray -> JSONArrayValue(element.map { toValue(it) })
    is JsonPrimitive -> when {
        element.isString -> StringValue(element.content)
        element.booleanOrNull != null -> BooleanValue(element.booleanOrNull!!)
        element.longOrNull != null -> NumberValue(element.longOrNull!!)
        element.doubleOrNull != null -> NumberValue(element.doubleOrNull!!)
        else -> StringValue(element.content)
    }
}

fun valueToJsonElement(value: Value): JsonElement = when (value) {
    is JSONObjectValue -> JsonObject(value.jsonObject.mapValues { valueToJsonElement(it.value) })
    is JSONArrayValue -> JsonArray(value.list.map { valueToJsonElement(it) })
    is StringValue -> JsonPrimitive(value.string)
    is NumberValue -> JsonPrimitive(value.number)
    is BooleanValue -> JsonPrimitive(value.booleanValue)
    is NullValue -> JsonNull
    is NoBodyValue -> JsonPrimitive("")
    else -> JsonPrimitive(value.toStringLiteral())
}

/** A Jackson tree (from JSON or YAML) as a core Value. */
fun jsonNodeToValue(node: JsonNode?): Value = when {
    node == null || node.isNull || node.isMissingNode -> NullValue
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { it.key to jsonNodeToValue(it.value) })
    node.isArray -> JSONArrayValue(node.map { jsonNodeToValue(it) })
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isIntegralNumber -> NumberValue(node.longValue())
    node.isNumber -> NumberValue(node.doubleValue())
    else -> StringValue(node.asText())
}
