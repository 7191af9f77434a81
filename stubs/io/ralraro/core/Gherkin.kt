// Stands in for the maker's core library: writes observed request/response stubs out as a contract
// text (here an OpenAPI document whose schemas are inferred from the bodies) and reads such text
// back into a Feature.
package io.ralraro.core

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.core.utilities.valueToJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

data class NamedStub(val name: String, val stub: ScenarioStub)

private fun schemaOf(value: Value): Map<String, Any> = when (value) {
    is JSONObjectValue -> mapOf("type" to "object", "properties" to value.jsonObject.mapValues { schemaOf(it.value) })
    is JSONArrayValue -> mapOf("type" to "array", "items" to (value.list.firstOrNull()?.let { schemaOf(it) } ?: emptyMap()))
    is NumberValue -> mapOf("type" to if (value.number is Long || value.number is Int) "integer" else "number")
    is BooleanValue -> mapOf("type" to "boolean")
    else -> mapOf("type" to "string")
}

private fun exampleOf(value: Value): Any? =
    yamlMapper.readValue(Json.encodeToString(JsonElement.serializer(), valueToJsonElement(value)), Any::class.java)

fun toGherkinFeature(name: String, stubs: List<NamedStub>): String {
    val paths = linkedMapOf<String, MutableMap<String, Any>>()
    stubs.forEach { (stubName, stub) ->
        val request = stub.request
        val response = stub.response
        val path = request.path ?: "/"
        val operation = paths.getOrPut(path) { linkedMapOf() }
            .getOrPut((request.method ?: "GET").lowercase()) { linkedMapOf("responses" to linkedMapOf<String, Any>()) } as MutableMap<String, Any>
        if (request.body !is NoBodyValue) operation["requestBody"] = mapOf("content" to mapOf(
            (request.contentType()?.substringBefore(';') ?: "application/json") to mapOf("schema" to schemaOf(request.body))))
        @Suppress("UNCHECKED_CAST")
        val responses = operation["responses"] as MutableMap<String, Any>
        responses[response.status.toString()] = buildMap {
            put("description", stubName)
            val headers = response.headers.filterKeys { !it.equals("Content-Type", ignoreCase = true) }
            if (headers.isNotEmpty()) put("headers", headers.mapValues { mapOf("schema" to mapOf("type" to "string"), "example" to it.value) })
            if (response.body !is NoBodyValue) put("content", mapOf(
                (response.contentType()?.substringBefore(';') ?: "application/json") to
                    mapOf("schema" to schemaOf(response.body), "example" to exampleOf(response.body))))
        }
    }
    return yamlMapper.writeValueAsString(mapOf(
        "openapi" to "3.0.3", "info" to mapOf("title" to name, "version" to "1"), "paths" to paths))
}

fun parseGherkinStringToFeature(text: String): Feature =
    OpenApiSpecification.fromYAML(text, "observed.yaml", lenientMode = true).toFeature()
