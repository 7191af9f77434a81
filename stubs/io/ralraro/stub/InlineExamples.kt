// Stands in for the maker's stub library: the named examples written inside an OpenAPI spec
// (request and response media examples), each checked against its schema; a failing one is a
// HasFailure the mock reports as a load error.
package io.ralraro.stub

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.examples.module.SchemaTools
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.media.MediaType

internal fun inlineExamplesOf(feature: Feature): List<ReturnValue<String>> {
    val model = runCatching { specModelOf(feature) }.getOrNull() ?: return emptyList()
    return model.operations.flatMap { op ->
        val media = op.operation.requestBody?.content.orEmpty().map { "request ${it.key}" to it.value } +
            op.operation.responses.orEmpty().flatMap { (status, r) -> r.content.orEmpty().map { "response $status ${it.key}" to it.value } }
        media.flatMap { (where, m: MediaType) ->
            m.examples.orEmpty().mapNotNull { (name, example) -> example.value?.let { name to it } }.map { (name, value) ->
                val label = "Inline example $name (${op.method.uppercase()} ${op.path}, $where)"
                val errors = m.schema?.let { SchemaTools.validate(Json.mapper().valueToTree(value), it, false, false) }.orEmpty()
                if (errors.isEmpty()) HasValue(label)
                else HasFailure(Result.Failure(errors.joinToString("\n") { (at, msg) -> "${at.joinToString(".")} $msg".trim() }, breadCrumb = label))
            }
        }
    }
}
