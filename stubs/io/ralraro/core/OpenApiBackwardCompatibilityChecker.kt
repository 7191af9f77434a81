// Stands in for the maker's core library: checks that a new version of an OpenAPI spec still serves
// every scenario of the old one, handing the comparison to openapi-diff-core; one record per old
// scenario, failures carry a breadcrumb ("REQUEST.BODY.name"), a rule id and the file involved.
package io.ralraro.core

import org.openapitools.openapidiff.core.OpenApiCompare
import org.openapitools.openapidiff.core.model.Changed
import org.openapitools.openapidiff.core.model.ChangedApiResponse
import org.openapitools.openapidiff.core.model.ChangedContent
import org.openapitools.openapidiff.core.model.ChangedOperation
import org.openapitools.openapidiff.core.model.ChangedParameter
import org.openapitools.openapidiff.core.model.ChangedParameters
import org.openapitools.openapidiff.core.model.ChangedRequestBody
import org.openapitools.openapidiff.core.model.ChangedResponse
import org.openapitools.openapidiff.core.model.ChangedSchema

data class OpenApiBackwardCompatibilityCheckRecord(
    val compatResult: Result,
    val name: String? = null,
    val isWip: Boolean = false,
)

class OpenApiBackwardCompatibilityChecker(private val older: Feature, private val newer: Feature) {
    /** A breaking change; [status] limits it to the scenarios of that response status. */
    private data class Change(val breadCrumb: String, val message: String, val ruleId: String, val inNew: Boolean = true, val status: String? = null)

    fun run(): List<OpenApiBackwardCompatibilityCheckRecord> {
        val diff = OpenApiCompare.fromSpecifications(older.toOpenApi(), newer.toOpenApi())
        val removed = diff.missingEndpoints.map { it.pathUrl to it.method.name }.toSet()
        val changes = diff.changedOperations.associate { (it.pathUrl to it.httpMethod.name) to changesOf(it) }
        return older.scenarios.map { scenario ->
            val key = scenario.path to scenario.method.uppercase()
            val found = when (key) {
                in removed -> listOf(Change("", "${scenario.method} ${scenario.path} was removed", "R_API_REMOVED", inNew = false))
                else -> changes[key].orEmpty().filter { it.status == null || it.status == scenario.status.toString() }
            }
            val result = if (found.isEmpty()) Result.Success() else Result.Failure(
                "This API or a part of it is not backward compatible with the older version",
                causes = found.map { change ->
                    Result.Failure(
                        change.message,
                        breadCrumb = change.breadCrumb,
                        ruleViolations = listOf(IssueRuleViolation(change.ruleId)),
                        sourceLocations = listOf(SourceLocation(if (change.inNew) newer.path else older.path)),
                    )
                },
            )
            result.scenario = scenario
            OpenApiBackwardCompatibilityCheckRecord(result, scenario.name, scenario.ignoreFailure)
        }
    }

    private fun changesOf(op: ChangedOperation): List<Change> {
        if (!op.isCoreChanged().isIncompatible && !op.isChanged().isIncompatible) return emptyList()
        val out = mutableListOf<Change>()
        op.parameters?.let { params(it, out) }
        op.requestBody?.let { body(it, out) }
        op.apiResponses?.let { responses(it, out) }
        return out.ifEmpty { listOf(Change("", "${op.httpMethod} ${op.pathUrl} changed incompatibly", "R_INCOMPATIBLE")) }
    }

    private fun params(p: ChangedParameters, out: MutableList<Change>) {
        p.increased.filter { it.required == true }.forEach {
            out += Change("REQUEST.PARAMETERS.${it.`in`.uppercase()}.${it.name}", "New required ${it.`in`} parameter \"${it.name}\"", "R_REQUIRED_PARAMETER_ADDED")
        }
        p.missing.forEach {
            out += Change("REQUEST.PARAMETERS.${it.`in`.uppercase()}.${it.name}", "The ${it.`in`} parameter \"${it.name}\" was removed", "R_PARAMETER_REMOVED", inNew = false)
        }
        p.changed.filter { it.isChanged().isIncompatible }.forEach { c: ChangedParameter ->
            val crumb = "REQUEST.PARAMETERS.${c.`in`.uppercase()}.${c.name}"
            if (c.isChangeRequired) out += Change(crumb, "The ${c.`in`} parameter \"${c.name}\" became required", "R_PARAMETER_REQUIRED")
            c.schema?.let { schema(it, crumb, out, null) }
        }
    }

    private fun body(b: ChangedRequestBody, out: MutableList<Change>) {
        if (b.isChangeRequired && b.newRequestBody?.required == true) out += Change("REQUEST.BODY", "The request body became required", "R_BODY_REQUIRED")
        b.content?.let { content(it, "REQUEST.BODY", out, null, request = true) }
    }

    private fun responses(r: ChangedApiResponse, out: MutableList<Change>) {
        r.missing.keys.forEach { out += Change("RESPONSE.$it", "Response $it was removed", "R_RESPONSE_REMOVED", inNew = false, status = it) }
        r.changed.forEach { (status, c: ChangedResponse) ->
            c.content?.let { content(it, "RESPONSE.$status.BODY", out, status, request = false) }
        }
    }

    private fun content(c: ChangedContent, crumb: String, out: MutableList<Change>, status: String?, request: Boolean) {
        if (!request) c.missing.keys.forEach { out += Change(crumb, "Content type $it is no longer returned", "R_CONTENT_TYPE_REMOVED", inNew = false, status = status) }
        else c.missing.keys.forEach { out += Change(crumb, "Content type $it is no longer accepted", "R_CONTENT_TYPE_REMOVED", inNew = false) }
        c.changed.values.forEach { m -> m.schema?.let { schema(it, crumb, out, status) } }
    }

    private fun schema(s: ChangedSchema, crumb: String, out: MutableList<Change>, status: String?) {
        if (!s.isChanged().isIncompatible) return
        val before = out.size
        val inRequest = s.context?.isRequest ?: (status == null)
        if (s.isChangedType) out += Change(crumb, "Type changed from ${s.oldSchema?.type} to ${s.newSchema?.type}", "R_TYPE_CHANGED", status = status)
        if (inRequest) s.required?.increased.orEmpty().forEach {
            out += Change("$crumb.$it", "New required property \"$it\"", "R_REQUIRED_PROPERTY_ADDED", status = status)
        } else {
            s.missingProperties.keys.forEach { out += Change("$crumb.$it", "Property \"$it\" was removed", "R_PROPERTY_REMOVED", inNew = false, status = status) }
            s.required?.missing.orEmpty().forEach { out += Change("$crumb.$it", "Property \"$it\" is no longer required", "R_PROPERTY_OPTIONAL", status = status) }
        }
        s.changedProperties.forEach { (name, child) -> schema(child, "$crumb.$name", out, status) }
        s.items?.let { schema(it, "$crumb[*]", out, status) }
        if (out.size == before) generic(s, crumb, out, status)
    }

    private fun generic(c: Changed, crumb: String, out: MutableList<Change>, status: String?) {
        out += Change(crumb, "Incompatible change at ${crumb.ifBlank { "the operation" }}", "R_INCOMPATIBLE", status = status)
    }
}
