// Stands in for the maker's examples server view: the examples table of a spec. One main row per
// path x method x request content type x status x response content type, then one row per example
// file of that row with its validation result; equal leading cells are merged (shown on the first
// row of their group, span = group size).
package io.ralraro.openapi.example.server.view

import io.ralraro.core.Feature
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleBuilder
import io.ralraro.core.examples.module.ExampleChecker
import io.ralraro.core.examples.module.ExampleKeys
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.SpecModel
import io.ralraro.core.examples.module.readExampleTree
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.a.d.a.a.c
import java.io.File

object ExamplesView {
    class ExampleEntry(val file: File, val result: Result, val isPartial: Boolean, val isGenerated: Boolean)

    class Endpoint(
        val method: String,
        val path: String,
        val reqContentType: String?,
        val status: String,
        val resContentType: String?,
        val examples: List<ExampleEntry>,
    ) {
        val uniqueKey: String get() = listOf(method, path, reqContentType ?: "", status, resContentType ?: "").joinToString("|")
    }

    class TableRow(
        val uniqueKey: String, val rawPath: String, val path: String, val method: String, val responseStatus: String,
        val example: String?, val reqContentType: String?, val resContentType: String?, val exampleName: String?,
        val exampleRelativePath: String?, val exampleMismatchReason: String?,
        val pathSpan: Int, val methodSpan: Int, val reqContentTypeSpan: Int, val statusSpan: Int, val resContentTypeSpan: Int,
        val pathColSpan: Int, val methodColSpan: Int,
        val showPath: Boolean, val showMethod: Boolean, val showReqContentType: Boolean, val showStatus: Boolean,
        val showResContentType: Boolean, val isPartialFailure: Boolean, val isGenerated: Boolean, val isValid: Boolean,
        val isDiscriminatorBased: Boolean, val isMainRow: Boolean, val isBlocked: Boolean, val isPartial: Boolean?,
        val failureDetails: List<MatchFailureDetails>,
    )

    fun getEndpoints(feature: Feature, existing: List<ScenarioStub>, contract: c, config: RalraroConfig): List<Endpoint> {
        val model = SpecModel.load(File(feature.path))
        val files = existing.mapNotNull { it.filePath }.map(::File).mapNotNull { f -> runCatching { f to readExampleTree(f) }.getOrNull() }
        val claimed = mutableSetOf<File>()
        return model.operations.flatMap { op ->
            op.requestContentTypes.flatMap { req ->
                op.statuses.flatMap { status ->
                    val types = op.operation.responses[status]?.content?.keys?.toList()?.ifEmpty { null } ?: listOf(null)
                    types.map { res ->
                        val examples = files.filter { (f, tree) -> f !in claimed && ExampleBuilder.matches(tree, op, status, req, res) }.map { (f, tree) ->
                            claimed.add(f)
                            val result = ExampleValidationModule.resultOf(ExampleChecker.check(model, tree, contract.strict))
                            ExampleEntry(f, result, tree.has(ExampleKeys.PARTIAL), contract.isGenerated(f))
                        }
                        Endpoint(op.method.uppercase(), op.path, req, status, res, examples)
                    }
                }
            }
        }
    }

    fun toTableRows(eps: List<Endpoint>, exampleDir: File, addExampleColumn: Boolean): List<TableRow> {
        // Each endpoint gives its main row and, with the example column, one row per example.
        val flat = eps.flatMap { ep -> listOf<Pair<Endpoint, ExampleEntry?>>(ep to null) + if (addExampleColumn) ep.examples.map { ep to it } else emptyList() }
        val keys = listOf<(Endpoint) -> String>(
            { it.path }, { it.path + it.method }, { it.path + it.method + it.reqContentType },
            { it.path + it.method + it.reqContentType + it.status }, { it.uniqueKey },
        )
        // For each level: is this row the first of its group, and the group's size.
        val levels = keys.map { key ->
            flat.indices.map { i ->
                val k = key(flat[i].first)
                val first = i == 0 || key(flat[i - 1].first) != k
                first to flat.drop(i).takeWhile { key(it.first) == k }.size
            }
        }
        return flat.mapIndexed { i, (ep, ex) ->
            val failure = ex?.result as? Result.Failure
            TableRow(
                uniqueKey = ep.uniqueKey, rawPath = ep.path, path = ep.path, method = ep.method, responseStatus = ep.status,
                example = ex?.file?.canonicalPath, reqContentType = ep.reqContentType, resContentType = ep.resContentType,
                exampleName = ex?.file?.nameWithoutExtension,
                exampleRelativePath = ex?.file?.let { f -> runCatching { f.canonicalFile.relativeTo(exampleDir.canonicalFile).path }.getOrElse { f.canonicalPath } },
                exampleMismatchReason = failure?.reportString(),
                pathSpan = levels[0][i].second, methodSpan = levels[1][i].second, reqContentTypeSpan = levels[2][i].second,
                statusSpan = levels[3][i].second, resContentTypeSpan = levels[4][i].second, pathColSpan = 1, methodColSpan = 1,
                showPath = levels[0][i].first, showMethod = levels[1][i].first, showReqContentType = levels[2][i].first,
                showStatus = levels[3][i].first, showResContentType = levels[4][i].first,
                isPartialFailure = failure?.isPartialFailure ?: false,
                isGenerated = ex?.isGenerated ?: ep.examples.isNotEmpty(),
                isValid = if (ex != null) failure == null else ep.examples.any { it.result !is Result.Failure },
                isDiscriminatorBased = false, isMainRow = ex == null, isBlocked = false, isPartial = ex?.isPartial,
                failureDetails = failure?.toMatchFailureDetailList().orEmpty(),
            )
        }
    }
}
