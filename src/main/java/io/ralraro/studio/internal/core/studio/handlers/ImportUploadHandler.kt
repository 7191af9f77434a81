/*
 * Receives a multipart upload and saves each file part that has an OpenAPI extension into a
 * directory chosen per session user. It answers with the saved files and messages about skipped
 * parts. Each part becomes a HasValue, HasFailure or HasException result. Failure results become
 * report strings, and saved files become tree nodes relative to the upload directory. Each part is
 * disposed whatever its outcome.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.readAllParts
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ImportResponse
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import java.io.File
import kotlin.reflect.typeOf

internal class ImportUploadHandler(
    private val cacheDirStrategy: CacheDirStrategy,
    private val baseDir: File,
    private val maxSize: String?
) {
    suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        // A body that cannot be read as multipart data yields null, and is raised as a content
        // transformation error.
        val multipartData = context.call.receiveNullable<MultiPartData>()
            ?: throw CannotTransformContentToTypeException(typeOf<MultiPartData>())

        val userIdentifier = SessionContexts.resolveSessionInfo(context).userIdentifier
        // The target directory comes from the strategy, given the base directory and the session's
        // user identifier.
        val uploadDir = cacheDirStrategy.resolve(baseDir, userIdentifier)
        // A null limit switches off the size check below.
        val maxSizeInBytes = parseSizeValue(maxSize)

        val results = multipartData.readAllParts()
            .map { part ->
                when (part) {
                    is PartData.FileItem -> {
                        val originalName = part.originalFileName ?: "<unnamed>"

                        // The match is exact and case-sensitive: "api.v2.yaml" gives "yaml", but
                        // "API.YAML" gives "YAML".
                        val isAnOpenApiFile = OPENAPI_FILE_EXTENSIONS.any { File(originalName).extension == it }

                        if (!isAnOpenApiFile) {
                            part.dispose()
                            return@map HasFailure("Skipped $originalName (invalid extension)")
                        }

                        try {
                            val destination = uploadDir.resolve(originalName)
                            // Refuse names that would place the file outside the upload directory
                            if (!destination.canonicalFile.toPath().startsWith(uploadDir.canonicalFile.toPath())) {
                                throw IllegalArgumentException("Invalid file name $originalName")
                            }
                            // The whole part is read into memory before its size is checked.
                            val bytes = part.streamProvider().readBytes()

                            // With a 1024-byte limit, a 1025-byte part is skipped and nothing is
                            // written, while exactly 1024 bytes is accepted.
                            if (maxSizeInBytes != null && bytes.size > maxSizeInBytes) {
                                return@map HasFailure("Skipped $originalName (exceeded $maxSize)")
                            }

                            // An existing file with the same name is overwritten.
                            destination.writeBytes(bytes)
                            HasValue(destination)
                        } catch (throwable: Throwable) {
                            // Any thrown error, including the path check above, becomes a per-part
                            // result, so the remaining parts are still processed.
                            HasException(throwable)
                        } finally {
                            // Also runs after the early return for oversized parts.
                            part.dispose()
                        }
                    }
                    else -> {
                        part.dispose()
                        HasFailure("Skipped ${part.name ?: part::class.simpleName} (not a file)")
                    }
                }
            }

        val failureMessages = results.filterIsInstance<ReturnFailure<*>>()
            .map { it.toFailure().reportString() }

        // Only successful results holding a File become nodes.
        val importedNodes = results.mapNotNull { (it as? HasValue<*>)?.value as? File }
            .map { TreeNode(it, NetworkFileUtils.relativePathFrom(it, uploadDir)) }

        context.call.respond(ImportResponse(importedNodes, failureMessages))
    }
}
