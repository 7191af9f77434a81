// Stands in for the maker's AsyncAPI library: example files of a spec — JSON files
// `{"name": ..., "receive": {"topic", "payload", "headers"}, "send": {...}}` (directions as the spec's application
// sees them) in `<spec>_examples/` and, for tests and mocks, the config's example dirs — and their check against
// the spec (topic exists for that direction, payload matches the message schema).
package io.ralraro.async.example

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.AsyncSpecModel
import io.ralraro.async.internal.jsonMapper
import io.ralraro.async.internal.matchMessage
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import java.io.File

data class ExternalisedExampleOperation(val direction: String, val topic: String)

class ExternalisedExample(val name: String, val file: File, val messages: Map<String, JsonNode>) {
    val operations get() = messages.map { (dir, m) -> ExternalisedExampleOperation(dir, m.path("topic").asText()) }

    /** The payload of the message in [direction] on [topic], if this example has one. */
    fun payload(direction: String, topic: String): JsonNode? =
        messages[direction]?.takeIf { it.path("topic").asText() == topic }?.get("payload")

    fun headers(direction: String): Map<String, String> =
        messages[direction]?.path("headers")?.fields()?.asSequence()?.associate { it.key to it.value.asText() }.orEmpty()

    class Candidate(val file: File, val name: String, val operations: List<ExternalisedExampleOperation>,
                    val example: ExternalisedExample?, val parseError: String?)

    companion object {
        fun dirs(spec: File, mode: ExecutionMode, given: RalraroConfig? = null): List<File> {
            val own = File(spec.absoluteFile.parentFile, spec.nameWithoutExtension + "_examples")
            val config = given ?: if (mode == ExecutionMode.MOCK) loadRalraroConfigOrNull(spec.absoluteFile.parent) else null
            return (config?.getStubExampleDirs(spec)?.map { File(it).let { d -> if (d.isAbsolute) d else File(config.configFile?.parentFile, it) } }.orEmpty() + own).distinct()
        }

        fun parse(file: File): ExternalisedExample {
            val node = jsonMapper.readTree(file)
            val messages = listOf("receive", "send").mapNotNull { d -> node.get(d)?.takeIf { it.isObject }?.let { d to it } }.toMap()
            return ExternalisedExample(node.path("name").asText(file.nameWithoutExtension), file, messages)
        }

        fun loadExternalisedExampleFilesIncludingInvalid(spec: File, mode: ExecutionMode, config: RalraroConfig? = null): List<Candidate> =
            dirs(spec, mode, config).flatMap { d -> d.listFiles { f -> f.isFile && f.extension == "json" }.orEmpty().sortedBy { it.name } }.map { f ->
                runCatching { parse(f) }.fold(
                    { Candidate(f, it.name, it.operations, it, null) },
                    { Candidate(f, f.nameWithoutExtension, emptyList(), null, it.message ?: "Invalid example file") })
            }

        fun load(spec: File, mode: ExecutionMode, config: RalraroConfig? = null): List<ExternalisedExample> =
            loadExternalisedExampleFilesIncludingInvalid(spec, mode, config).mapNotNull { it.example }
    }
}

object ExternalisedExampleValidator {
    fun validateExampleForInteractive(example: ExternalisedExample, spec: AsyncSpecModel, mode: ExecutionMode): ReturnValue<ExternalisedExample> {
        val failures = example.messages.map { (direction, message) ->
            val topic = message.path("topic").asText()
            val ops = spec.channels().filter { it.channel == topic && it.action.value == direction }
            if (ops.isEmpty()) return@map Result.Failure("No $direction operation on channel '$topic' in the specification", breadCrumb = direction)
            val errors = matchMessage(ops.flatMap { it.messages }, message.path("payload")).second
            Result.fromFailures(errors.map { e ->
                Result.Failure(e.message, breadCrumb = (listOf(direction, "payload") + e.path.removePrefix("$").split('.').filter { it.isNotBlank() }).joinToString("."))
            })
        }.filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) HasValue(example) else HasFailure(Result.Failure(causes = failures))
    }
}
