// Stands in for the maker's mock library: the one example-file format, shared by the stub's loader,
// the example screens and the proxy's recorder. A file is a JSON object
// {"name"?, "http-request": {method, path, query?, headers?, body?}, "http-response": {status, headers?, body?}}
// or, for a partial example, {"name"?, "partial": {"http-request": ..., "http-response": ...}}.
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(),
    val partial: ScenarioStub? = null,
    val name: String? = null,
    val filePath: String? = null,
) {
    val isPartial: Boolean get() = partial != null

    val nameOrFileName: String get() = name ?: filePath?.let { File(it).nameWithoutExtension } ?: "example"

    fun requestElsePartialRequest(): HttpRequest = partial?.request ?: request

    fun responseElsePartialResponse(): HttpResponse = partial?.response ?: response

    fun toJSON(): JSONObjectValue = JSONObjectValue(buildMap {
        name?.let { put("name", StringValue(it)) }
        if (partial != null) put("partial", partial.copy(name = null).toJSON())
        else {
            put(REQUEST, request.toJSON())
            put(RESPONSE, response.toJSON())
        }
    })

    companion object {
        const val REQUEST = "http-request"
        const val RESPONSE = "http-response"

        fun readFromFile(file: File, strict: Boolean = false): ScenarioStub =
            parse(file.readText(), strict).copy(filePath = file.path)

        fun parse(text: String, strict: Boolean = false): ScenarioStub = fromJSON(parsedJSONObject(text).jsonObject, strict)

        private fun fromJSON(json: Map<String, Value>, strict: Boolean): ScenarioStub {
            val name = json["name"]?.toStringLiteral()
            (json["partial"] as? JSONObjectValue)?.let { return ScenarioStub(partial = fromJSON(it.jsonObject, strict), name = name) }
            val request = json[REQUEST] as? JSONObjectValue ?: throw ContractException("Example has no $REQUEST object")
            val response = json[RESPONSE] as? JSONObjectValue ?: throw ContractException("Example has no $RESPONSE object")
            if (strict) {
                if (request.jsonObject["method"] == null || request.jsonObject["path"] == null) throw ContractException("$REQUEST must have method and path")
                if (response.jsonObject["status"] == null) throw ContractException("$RESPONSE must have status")
            }
            return ScenarioStub(HttpRequest.fromJSONLenient(request.jsonObject), HttpResponse.fromJSONLenient(response.jsonObject), name = name)
        }
    }
}
