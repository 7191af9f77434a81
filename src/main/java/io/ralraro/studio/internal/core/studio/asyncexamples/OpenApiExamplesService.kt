/*
 * Serves studio operations on the example files tied to one OpenAPI spec: listing, generating,
 * validating, reading, editing, fixing, partializing, importing and deleting them. Two concurrent
 * maps, both keyed by the spec's canonical path, carry state between calls: a lazily built c
 * instance shared by listing and generation, and an in-sync flag that most mutating calls set to
 * false and importing sets to true. The single-example operations (validate, read, update, fix,
 * partialize) first run validateExampleLocation, which throws unless the file is an existing JSON
 * file under one of the spec's example directories. Listing and generation first drop the cached c
 * and the flag when the spec has no examples, so a fresh instance is built.
 */
package io.ralraro.studio.internal.core.studio.asyncexamples

import io.ktor.util.collections.ConcurrentMap
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.a.d.a.a.b.a
import io.ralraro.openapi.a.d.a.a.b_2
import io.ralraro.openapi.a.d.a.a.c
import io.ralraro.openapi.a.d.a.a.l
import io.ralraro.openapi.a.d.a.a.n
import io.ralraro.openapi.example.server.request.FixExampleRequest
import io.ralraro.openapi.example.server.response.ExampleValidationDetails
import io.ralraro.openapi.example.server.view.ExamplesView
import io.ralraro.studio.internal.core.studio.dto.OpenApiExampleRow
import io.ralraro.studio.internal.core.studio.dto.OpenApiExampleValidationIssue
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesContentResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesDeleteResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesImportResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesListResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesPartializeResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesValidateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiGeneratedExample
import java.io.File
import java.io.FileNotFoundException

/**
 * The caches live on the instance, so cached c objects and in-sync flags carry over between calls
 * only while the same service object is reused.
 */
class OpenApiExamplesService {

    /**
     * Entries are added only by getOrCreateContract and removed only through removeCachedContract.
     */
    private val contractCache = ConcurrentMap<String, c>()
    /**
     * A missing key reads as in sync. The flag is set to false by generation with results, update,
     * fix and deletion with results, set to true by import, and dropped with the cache entry.
     */
    private val inSyncFlags = ConcurrentMap<String, Boolean>()

    /**
     * Clearing the cache must come before getOrCreateContract, otherwise a c built while examples
     * existed would be reused after they were all removed.
     */
    fun listExamples(specFile: File, config: RalraroConfig, exampleDir: File): OpenApiExamplesListResponse {
        val exampleModule = ExampleModule(config)
        clearCacheIfNoExamples(specFile, exampleModule)

        val contract = getOrCreateContract(specFile, config, exampleDir)
        // The feature is parsed again on every call rather than cached, so spec edits reach the
        // endpoint list even while the c instance stays cached.
        val feature = parseContractFileToFeature(specFile, lenientMode = true)
        val existingExamples = exampleModule.getExamplesFor(specFile, false)
        val endpointData = ExamplesView.getEndpoints(feature, existingExamples, contract, config)
        // Rows without an example file get an id built from key and row position, so for key K the
        // fourth row becomes "K::3" and ids stay distinct within one listing.
        val rows = ExamplesView.toTableRows(endpointData, exampleDir, addExampleColumn = true).mapIndexed { index, row ->
            OpenApiExampleRow(
                id = row.example ?: "${row.uniqueKey}::$index",
                key = row.uniqueKey,
                rawPath = row.rawPath,
                path = row.path,
                method = row.method,
                responseStatusCode = row.responseStatus,
                reqContentType = row.reqContentType,
                resContentType = row.resContentType,
                pathSpan = row.pathSpan,
                methodSpan = row.methodSpan,
                reqContentTypeSpan = row.reqContentTypeSpan,
                statusSpan = row.statusSpan,
                resContentTypeSpan = row.resContentTypeSpan,
                showPath = row.showPath,
                showMethod = row.showMethod,
                showReqContentType = row.showReqContentType,
                showStatus = row.showStatus,
                showResContentType = row.showResContentType,
                exampleFile = row.example,
                exampleName = row.exampleName,
                exampleRelativePath = row.exampleRelativePath,
                errorMessage = row.exampleMismatchReason,
                errorList = row.failureDetails.toValidationIssues(),
                isPartialFailure = row.isPartialFailure,
                isGenerated = row.isGenerated,
                isValid = row.isValid,
                isDiscriminatorBased = row.isDiscriminatorBased,
                isMainRow = row.isMainRow,
                pathColSpan = row.pathColSpan,
                methodColSpan = row.methodColSpan,
                isPartial = row.isPartial,
                isBlocked = row.isBlocked,
            )
        }

        return OpenApiExamplesListResponse(
            rows = rows,
            isInSync = inSyncFlags.computeIfAbsent(specFile.canonicalPath) { true },
        )
    }

    fun generateExamples(
        specFile: File,
        request: OpenApiExamplesGenerateRequest,
        config: RalraroConfig,
        exampleDir: File,
    ): OpenApiExamplesGenerateResponse {
        clearCacheIfNoExamples(specFile, ExampleModule(config))
        val contract = getOrCreateContract(specFile, config, exampleDir)
        val feature = parseContractFileToFeature(specFile, lenientMode = true)

        // Only the second element of the returned pair is used; the trailing false is passed
        // positionally.
        val (_, generatedExamples) = contract.a(
            request.method,
            request.path,
            feature,
            specFile,
            request.responseStatusCode,
            request.bulkMode,
            request.reqContentType,
            request.resContentType,
            false,
        )

        // Because of this check, a run that generates nothing leaves the in-sync flag exactly as
        // it was.
        if (generatedExamples.isNotEmpty()) {
            // Only a run that produced at least one example marks the spec out of sync; an empty result
            // leaves it unchanged.
            inSyncFlags[specFile.canonicalPath] = false
        }

        val relatedExampleFiles = generatedExamples.map {
            // created and existed are always opposites, both taken from aP(); the relative path
            // falls back to the full canonical path when relativePathOrPath cannot relativize.
            OpenApiGeneratedExample(
                exampleFilePath = it.aO(),
                created = it.aP(),
                existed = !it.aP(),
                exampleFileRelativePath = exampleDir.relativePathOrPath(File(it.aO())),
            )
        }

        return OpenApiExamplesGenerateResponse(relatedExampleFiles)
    }

    fun validateExample(
        specFile: File,
        exampleFile: File,
        config: RalraroConfig,
    ): OpenApiExamplesValidateResponse {
        // The location check runs outside the try, so its ContractException goes to the caller
        // instead of being turned into a response.
        validateExampleLocation(specFile, config, exampleFile)
        val validationModule = ExampleValidationModule(strictMode = true, ralraroConfig = config)
        val canonicalExamplePath = exampleFile.canonicalPath

        return try {
            val result = validationModule.validateExample(specFile, exampleFile).exampleValidationResult
            // A Failure carries its report, per-path issues and partial flag; any other result
            // yields a response holding only the path.
            if (result is Result.Failure) {
                OpenApiExamplesValidateResponse(
                    canonicalExamplePath,
                    result.reportString(),
                    result.toMatchFailureDetailList().toValidationIssues(),
                    result.isPartialFailure,
                )
            } else {
                OpenApiExamplesValidateResponse(
                    canonicalExamplePath,
                )
            }
        } catch (error: FileNotFoundException) {
            // The catches go from specific to general, so not-found and contract errors keep their
            // own message and anything else falls to the generic message.
            OpenApiExamplesValidateResponse(
                canonicalExamplePath,
                error.message ?: "File not found",
            )
        } catch (error: ContractException) {
            OpenApiExamplesValidateResponse(
                canonicalExamplePath,
                exceptionCauseMessage(error),
            )
        } catch (error: Exception) {
            OpenApiExamplesValidateResponse(
                canonicalExamplePath,
                error.message ?: "An unexpected error occurred",
            )
        }
    }

    fun readExampleContent(
        specFile: File,
        config: RalraroConfig,
        exampleFile: File,
    ): OpenApiExamplesContentResponse {
        validateExampleLocation(specFile, config, exampleFile)
        // The file is read only after the location check, so no file outside the spec's example
        // directories is returned.
        return OpenApiExamplesContentResponse(content = exampleFile.readText())
    }

    fun updateExample(
        specFile: File,
        config: RalraroConfig,
        exampleFile: File,
        content: String,
    ): OpenApiExamplesUpdateResponse {
        validateExampleLocation(specFile, config, exampleFile)
        // The content is written as given, with no validation, replacing the whole file.
        exampleFile.writeText(content)
        inSyncFlags[specFile.canonicalPath] = false
        return OpenApiExamplesUpdateResponse("success")
    }

    fun fixExample(
        specFile: File,
        request: OpenApiExamplesFixRequest,
        config: RalraroConfig,
    ): OpenApiExamplesFixResponse {
        val exampleFile = File(request.exampleFile)
        validateExampleLocation(specFile, config, exampleFile)
        // A fresh fix module is built on every call; the true argument is passed positionally.
        val fixExampleModule = b_2(
            ExampleValidationModule(
                strictMode = true,
                ralraroConfig = config,
            ),
            true,
        )

        // On any exception the original example file stands in as the result and the error text
        // becomes the message, so the caller always gets a response.
        val (updatedExampleFile, errorMessage) = try {
            val response = fixExampleModule.a(
                specFile,
                FixExampleRequest(
                    exampleFile = exampleFile,
                    path = request.path,
                    method = request.method,
                    responseStatusCode = request.responseStatusCode,
                    reqContentType = request.reqContentType,
                    resContentType = request.resContentType,
                ),
            )
            response.exampleFile to response.errorMessage
        } catch (error: FileNotFoundException) {
            exampleFile to (error.message ?: "File not found")
        } catch (error: ContractException) {
            exampleFile to exceptionCauseMessage(error)
        } catch (error: Exception) {
            exampleFile to (error.message ?: "An unexpected error occurred")
        }

        // The flag is set even when fixing failed and only an error message came back.
        inSyncFlags[specFile.canonicalPath] = false
        return OpenApiExamplesFixResponse(
            exampleFile = updatedExampleFile.canonicalPath,
            errorMessage = errorMessage,
        )
    }

    fun partializeExample(
        specFile: File,
        config: RalraroConfig,
        exampleFile: File,
    ): OpenApiExamplesPartializeResponse {
        validateExampleLocation(specFile, config, exampleFile)
        val stub = ScenarioStub.readFromFile(exampleFile)
        // An example that is already partial is left untouched, and the call still reports
        // success, so repeating it changes nothing.
        if (!stub.isPartial) {
            // Wrap the existing example as the partial part of a new stub
            val partialStub = ScenarioStub(
                partial = n.a(stub),
            )
            exampleFile.writeText(partialStub.toJSON().toStringLiteral())
        }
        return OpenApiExamplesPartializeResponse("success")
    }

    fun importExamples(specFile: File, config: RalraroConfig): OpenApiExamplesImportResponse {
        val exampleModule = ExampleModule(config)
        val validateExamplesModule = ExampleValidationModule(strictMode = true, ralraroConfig = config)
        val updatedFile = a(
            specFile,
            exampleModule,
            validateExamplesModule,
        ).a(overrideSchema = true)
        // Import is the only call that sets the flag back to true.
        inSyncFlags[specFile.canonicalPath] = true
        return OpenApiExamplesImportResponse(updatedFile.canonicalPath)
    }

    fun deleteExamples(
        specFile: File,
        config: RalraroConfig,
        files: List<File>,
    ): OpenApiExamplesDeleteResponse {
        // Example directories are canonicalized once so every candidate is compared against
        // resolved paths.
        val examplesDirs = ExampleModule(config).getExamplesDirPaths(specFile).map(File::getCanonicalFile)
        val deleted = mutableListOf<String>()
        // A linked map keeps errors in request order; keys are the paths as given, while deleted
        // entries use canonical absolute paths.
        val errors = linkedMapOf<String, String>()

        files.forEach { candidate ->
            try {
                // Checks run in order of existence, extension and location, and only the first
                // failing check is recorded for a file.
                if (!candidate.exists()) {
                    errors[candidate.path] = "File not found"
                    return@forEach
                }
                if (candidate.extension != "json") {
                    errors[candidate.path] = "Not a valid JSON example file"
                    return@forEach
                }

                val canonicalFile = candidate.canonicalFile
                // Path.startsWith compares whole name elements, so a file in /specs/examples-old
                // is not inside /specs/examples.
                val inExamplesDir = examplesDirs.any { examplesDir ->
                    canonicalFile.toPath().startsWith(examplesDir.toPath())
                }
                if (!inExamplesDir) {
                    errors[candidate.path] = "File not within examples directory"
                    return@forEach
                }

                if (candidate.delete()) {
                    deleted.add(canonicalFile.absolutePath)
                } else {
                    errors[candidate.path] = "Failed to delete file"
                }
            } catch (error: Exception) {
                errors[candidate.path] = exceptionCauseMessage(error)
            }
        }

        // Only a batch that removed at least one file marks the spec out of sync.
        if (deleted.isNotEmpty()) {
            inSyncFlags[specFile.canonicalPath] = false
        }

        return OpenApiExamplesDeleteResponse(
            deletedFiles = deleted,
            failedFiles = errors,
            totalDeleted = deleted.size,
        )
    }

    fun removeCachedContract(path: String) {
        // Normalized to a canonical path so it matches the keys written by getOrCreateContract and
        // the in-sync flag updates; callers may pass a relative path.
        val specPath = File(path).canonicalPath
        // aD() runs only when an entry was actually removed; the in-sync flag is dropped too, so the
        // next listing reports the spec as in sync again.
        contractCache.remove(specPath)?.aD()
        inSyncFlags.remove(specPath)
    }

    /**
     * exampleDir and config are used only when the entry is first built, so later calls with other
     * values get the instance made from the first call's arguments.
     */
    private fun getOrCreateContract(specFile: File, config: RalraroConfig, exampleDir: File): c {
        val canonicalPath = specFile.canonicalPath
        // Built atomically, so two concurrent first calls for one spec share one contract.
        return contractCache.computeIfAbsent(canonicalPath) {
            c(
                ExampleModule(config),
                unloggedResponseCode = l.dh,
                strictMode = true,
                addExamplesToComplete = exampleDir,
            )
        }
    }

    /**
     * Loads the spec's examples only to test for emptiness; with none, both the cached c and the
     * in-sync flag are removed.
     */
    private fun clearCacheIfNoExamples(specFile: File, exampleModule: ExampleModule) {
        if (exampleModule.getExamplesFor(specFile, false).isEmpty()) {
            removeCachedContract(specFile.canonicalPath)
        }
    }

    /**
     * The extension is checked before existence, so a missing non-JSON path is reported as not a
     * JSON file. Containment uses canonical paths, so a path written with ".." that resolves
     * outside every example directory is rejected.
     */
    private fun validateExampleLocation(specFile: File, config: RalraroConfig, exampleFile: File) {
        if (exampleFile.extension != "json") {
            throw ContractException("Example file is not a JSON file")
        }
        if (!exampleFile.exists()) {
            throw ContractException("Example file does not exist")
        }
        val exampleModule = ExampleModule(config)
        val canonicalFile = exampleFile.canonicalFile.toPath()
        val allExamplesDirs = exampleModule.getExamplesDirPaths(specFile).map { it.canonicalFile.toPath() }
        val isInExamplesDir = allExamplesDirs.any { exampleDir ->
            canonicalFile.startsWith(exampleDir)
        }
        if (!isInExamplesDir) {
            throw ContractException("Example file is not available for this specification")
        }
    }

    /**
     * Converts failure details into DTOs through the error mapping of ExampleValidationDetails,
     * carrying severity as its enum constant name.
     */
    private fun List<MatchFailureDetails>.toValidationIssues(): List<OpenApiExampleValidationIssue> {
        return ExampleValidationDetails(this)
            .jsonPathToErrorDescriptionMapping()
            .map { error ->
                OpenApiExampleValidationIssue(
                    jsonPath = error.jsonPath,
                    description = error.description,
                    severity = error.severity.name,
                )
            }
    }

    /**
     * relativeTo throws when no relative path exists between the two files; runCatching then
     * returns the file's canonical path. For a receiver /s/examples and file /s/examples/a.json
     * the result is "a.json".
     */
    private fun File.relativePathOrPath(file: File): String {
        return runCatching { file.canonicalFile.relativeTo(this.canonicalFile).path }
            .getOrElse { file.canonicalPath }
    }
}
