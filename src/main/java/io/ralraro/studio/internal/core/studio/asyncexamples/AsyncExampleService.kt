/*
 * Backs the studio's AsyncAPI example screens: it lists example files with their operations, lists
 * the specification's operations, and validates, reads, overwrites or deletes example files. Each
 * public method first rejects any specification that is not AsyncAPI. Most then rebuild the set of
 * known example files from disk, merged by canonical path across the test, mock and plain-example
 * modes. Validation, reading, writing and deletion act only on files in that set. No state is kept
 * between calls, so each call re-reads the specification and the example files.
 */
package io.ralraro.studio.internal.core.studio.asyncexamples

import io.ralraro.async.ExecutionMode
import io.ralraro.async.engine.spec.AsyncSpecReader
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleOperation
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.openapi.example.server.response.ExampleValidationDetails
import io.ralraro.openapi.example.server.response.ExampleValidationResult
import io.ralraro.openapi.example.server.response.Severity
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleContentResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleItem
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleOperation
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleValidationIssue
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleValidationResult
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

class AsyncExampleService {
    /**
     * Operation names come from the specification's summaries through the topic aliases, so an
     * example whose topic is not in the specification shows the bare topic.
     */
    fun loadExampleItems(specFile: File): List<AsyncExampleItem> {
        ensureAsyncApi(specFile)
        val aliases = loadTopicAliases(specFile)
        return collectExampleFiles(specFile).map { example ->
            AsyncExampleItem(
                name = example.name,
                filePath = example.file.canonicalPath,
                relativePath = relativePath(specFile, example.file),
                operations = example.operations.toAsyncExampleOperations(aliases),
                sources = example.sources,
            )
        }
    }

    fun loadExampleOperations(specFile: File): List<AsyncExampleOperation> {
        ensureAsyncApi(specFile)

        val reader = AsyncSpecReader.create(
            SpecExecutionInfo.from(specFile),
            ExecutionMode.NONE,
        )
        // The document is loaded, resolved and turned into exchanges, and every operation of every
        // exchange becomes one item.
        return reader.exchanges(reader.resolve(reader.documentLoader().load()))
            .flatMap { it.operations() }
            .map { operation ->
                val summary = operation.summary()
                // A blank summary falls back to the topic, so summary "" with topic "orders" gives
                // the name "orders".
                AsyncExampleOperation(
                    direction = operation.direction().toString(),
                    topic = operation.topic(),
                    operationName = if (summary.isNotBlank()) summary else operation.topic(),
                )
            }
    }

    /**
     * There is one result per requested file, in the order given, with status "success" or
     * "failed".
     */
    fun validateExamples(specFile: File, exampleFiles: List<File>): List<AsyncExampleValidationResult> {
        ensureAsyncApi(specFile)

        // Keying by canonical path lets requests such as "ex/../ex/a.json" match the collected
        // file.
        val examplesByPath = collectExampleFiles(specFile).associateBy { it.file.canonicalPath }
        val spec = AsyncSpecReader.create(
            SpecExecutionInfo.from(specFile),
            ExecutionMode.NONE,
        ).specification()

        return exampleFiles.map { exampleFile ->
            val canonicalPath = exampleFile.canonicalPath
            // A file outside the collected set fails here without being parsed or validated.
            val example = examplesByPath[canonicalPath]
                ?: return@map AsyncExampleValidationResult(
                    name = exampleFile.name,
                    filePath = canonicalPath,
                    status = "failed",
                    message = "Example file is not available for this specification",
                )

            // A listed file that failed to parse has no example and fails with its parse error.
            val parsed = example.example ?: return@map AsyncExampleValidationResult(
                name = example.name,
                filePath = canonicalPath,
                status = "failed",
                message = example.parseError ?: "Invalid example file",
            )

            // Any result that is neither HasValue nor HasFailure is reported as a generic failure.
            when (val result = ExternalisedExampleValidator.validateExampleForInteractive(parsed, spec, ExecutionMode.NONE)) {
                is HasValue -> AsyncExampleValidationResult(
                    name = parsed.name,
                    filePath = canonicalPath,
                    status = "success",
                )
                is HasFailure -> {
                    // If the failure value cannot be turned into a Result.Failure, errors stay
                    // empty and the message falls back to the raw failure's text.
                    val failure = result.failure.toFailureOrNull()
                    AsyncExampleValidationResult(
                        name = parsed.name,
                        filePath = canonicalPath,
                        status = "failed",
                        errors = failure?.toValidationIssues().orEmpty(),
                        message = failure?.reportString() ?: result.failure.toString(),
                    )
                }
                else -> AsyncExampleValidationResult(
                    name = parsed.name,
                    filePath = canonicalPath,
                    status = "failed",
                    message = "Example validation failed",
                )
            }
        }
    }

    fun readExampleContent(specFile: File, exampleFile: File): AsyncExampleContentResponse {
        ensureAsyncApi(specFile)
        val examplesByPath = collectExampleFiles(specFile).associateBy { it.file.canonicalPath }
        // Only files that were collected for this specification may be read.
        if (examplesByPath[exampleFile.canonicalPath] == null) {
            throw ContractException("Example file is not available for this specification")
        }

        // The whole file is returned as raw text, including files that failed to parse.
        return AsyncExampleContentResponse(exampleFile.readText())
    }

    fun writeExampleContent(specFile: File, exampleFile: File, content: String) {
        ensureAsyncApi(specFile)
        val examplesByPath = collectExampleFiles(specFile).associateBy { it.file.canonicalPath }
        if (examplesByPath[exampleFile.canonicalPath] == null) {
            throw ContractException("Example file is not available for this specification")
        }

        // The content is written as given and is not parsed or validated here.
        exampleFile.writeText(content)
    }

    fun deleteExamples(specFile: File, exampleFiles: List<File>) {
        ensureAsyncApi(specFile)
        val examplesByPath = collectExampleFiles(specFile).associateBy { it.file.canonicalPath }

        // Files are checked one at a time, so an unknown file throws only after the files listed
        // before it are already deleted.
        exampleFiles.forEach { exampleFile ->
            if (examplesByPath[exampleFile.canonicalPath] == null) {
                throw ContractException("Example file is not available for this specification")
            }
            exampleFile.delete()
        }
    }

    private fun ensureAsyncApi(specFile: File) {
        // Any other specification type is rejected before any file is loaded.
        if (specFile.requireSpecType() != SpecType.ASYNC_API) {
            throw ContractException("Only AsyncAPI specifications are supported")
        }
    }

    // A file found under several execution modes is listed once, with every source name it was found under.
    private fun collectExampleFiles(specFile: File): List<ExampleWithSources> {
        // The linked map keeps first-seen order, so files from test come first, then mock, then
        // examples.
        val builders = linkedMapOf<String, ExampleWithSourcesBuilder>()

        // The order of this list decides which candidate's name, operations and parse result are
        // kept when the same file is found again.
        listOf(
            ExampleSource("test", ExecutionMode.TEST),
            ExampleSource("mock", ExecutionMode.MOCK),
            ExampleSource("examples", ExecutionMode.NONE),
        ).forEach { source ->
            ExternalisedExample.loadExternalisedExampleFilesIncludingInvalid(specFile, source.executionMode)
                .forEach { candidate ->
                    val canonicalPath = candidate.file.canonicalPath
                    val existing = builders[canonicalPath]
                    // The first source to find a file fixes its details, and later sources only
                    // add their name.
                    if (existing == null) {
                        builders[canonicalPath] = ExampleWithSourcesBuilder(
                            file = candidate.file,
                            name = candidate.name,
                            operations = candidate.operations,
                            example = candidate.example,
                            parseError = candidate.parseError,
                            sources = linkedSetOf(source.name),
                        )
                    } else {
                        // For example, a file found under test and then mock ends with sources
                        // {test, mock}.
                        existing.sources.add(source.name)
                    }
                }
        }

        return builders.values.map { it.build() }
    }

    private fun List<ExternalisedExampleOperation>.toAsyncExampleOperations(
        aliases: Map<String, String>,
    ): List<AsyncExampleOperation> {
        // Each operation keeps its direction and topic, and the label comes from the alias of that
        // topic.
        return map { operation ->
            AsyncExampleOperation(
                direction = operation.direction,
                topic = operation.topic,
                operationName = aliases[operation.topic] ?: operation.topic,
            )
        }
    }

    /**
     * A Failure is kept, any other Result gives null, a String becomes a Failure with that text,
     * null stays null, and anything else is wrapped through toString.
     */
    private fun Any?.toFailureOrNull(): Result.Failure? {
        return when (this) {
            is Result.Failure -> this
            is Result.Success -> null
            is Result -> null
            is String -> Result.Failure(this)
            null -> null
            else -> Result.Failure(toString())
        }
    }

    private fun Result.Failure.toValidationIssues(): List<AsyncExampleValidationIssue> {
        val details = toMatchFailureDetailList()
        // With no match details, the whole report becomes one error with an empty path.
        if (details.isEmpty()) {
            return listOf(AsyncExampleValidationIssue(path = "", message = reportString(), severity = "error"))
        }

        // Each mapped entry becomes one issue, with the severity turned into the lowercase strings
        // used by the studio.
        return ExampleValidationDetails(details).jsonPathToErrorDescriptionMapping().map { result: ExampleValidationResult ->
            AsyncExampleValidationIssue(
                path = result.jsonPath,
                message = result.description,
                severity = when (result.severity) {
                    Severity.ERROR -> "error"
                    Severity.WARNING -> "warning"
                },
            )
        }
    }

    private fun relativePath(specFile: File, exampleFile: File): String {
        // Spec /w/api.yaml with example /w/ex/a.json gives "ex/a.json"; if the paths cannot be
        // related, the example's canonical path is used instead.
        return runCatching {
            exampleFile.canonicalFile.relativeTo(specFile.canonicalFile.parentFile).path
        }.getOrElse { exampleFile.canonicalPath }
    }

    // The first label seen for a topic is kept.
    private fun loadTopicAliases(specFile: File): Map<String, String> {
        // Aliases are read in MOCK mode, while loadExampleOperations reads in NONE mode.
        val specApi = AsyncSpecificationAPI.from(specFile, ExecutionMode.MOCK)
        return specApi.exchanges.asSequence()
            .flatMap { exchange ->
                val operation = exchange.primaryOperation()
                // An operation with a blank summary is labelled with its own topic.
                val label = operation.summary().ifBlank { operation.topic() }
                // Every topic of an exchange gets the label of that exchange's primary operation.
                exchange.topics().asSequence().map { topic -> topic to label }
            }
            .fold(linkedMapOf<String, String>()) { aliases, (topic, label) ->
                aliases.putIfAbsent(topic, label)
                // The same map is returned as the accumulator for the next pair.
                aliases
            }
    }
}
