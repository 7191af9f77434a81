// Stands in for the maker's examples workbench (one per spec): generates request/response examples for
// an endpoint from its schemas into the spec's first examples folder, reusing an existing example of the
// same operation, status and content types when it is still valid.
package io.ralraro.openapi.a.d.a.a

import io.ralraro.core.Feature
import io.ralraro.core.examples.module.ExampleBuilder
import io.ralraro.core.examples.module.ExampleChecker
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.SpecModel
import io.ralraro.core.examples.module.readExampleTree
import io.ralraro.core.examples.module.writeExampleTree
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** One example of a generate run: its file, and whether it was newly created (false: an existing one was kept). */
class GeneratedExample(private val file: File, private val created: Boolean) {
    fun aO(): String = file.canonicalPath
    fun aP(): Boolean = created
}

class c(
    private val exampleModule: ExampleModule,
    val unloggedResponseCode: Int = l.dh,
    private val strictMode: Boolean = true,
    val addExamplesToComplete: File? = null,
) {
    /** Example files this workbench wrote, by canonical path. */
    private val generated = ConcurrentHashMap.newKeySet<String>()

    val strict: Boolean get() = strictMode

    fun isGenerated(file: File): Boolean = file.canonicalPath in generated

    fun a(
        method: String,
        path: String,
        feature: Feature,
        specFile: File,
        responseStatusCode: Int,
        bulkMode: Boolean,
        reqContentType: String?,
        resContentType: String?,
        flag: Boolean,
    ): Pair<Feature, List<GeneratedExample>> {
        val model = SpecModel.load(specFile)
        val op = model.findByTemplate(method, path) ?: throw ContractException("No operation $method $path in ${specFile.name}")
        val rows = op.requestContentTypes.filter { bulkMode || reqContentType == null || it == reqContentType }.flatMap { req ->
            op.statuses.filter { bulkMode || op.response(responseStatusCode)?.first == it }.flatMap { status ->
                val types = op.operation.responses[status]?.content?.keys?.toList()?.ifEmpty { null } ?: listOf(null)
                types.filter { bulkMode || resContentType == null || it == resContentType }.map { Triple(req, status, it) }
            }
        }
        val dir = exampleModule.getFirstExampleDir(specFile)
        val existing = exampleModule.getExamplesDirPaths(specFile).flatMap { d -> d.listFiles { f -> f.extension == "json" }.orEmpty().toList() }
            .mapNotNull { f -> runCatching { f to readExampleTree(f) }.getOrNull() }
        return feature to rows.map { (req, status, res) ->
            val reusable = existing.firstOrNull { (_, tree) ->
                ExampleBuilder.matches(tree, op, status, req, res) && ExampleChecker.check(model, tree, strictMode).isEmpty()
            }
            if (reusable != null) GeneratedExample(reusable.first, false)
            else {
                val base = (op.path.trim('/').replace(Regex("[^A-Za-z0-9]+"), "_").ifBlank { "root" }) + "_${op.method.uppercase()}_$status"
                val file = generateSequence(1) { it + 1 }.map { File(dir, "${base}_$it.json") }.first { !it.exists() }
                writeExampleTree(file, ExampleBuilder.build(op, status, req, res))
                generated.add(file.canonicalPath)
                GeneratedExample(file, true)
            }
        }
    }

    /** Drops cached specs and the record of generated files. */
    fun aD() {
        SpecModel.clear()
        generated.clear()
    }
}
