/*
 * Overwrites an existing spec file with content sent by the client and replies with the file's
 * metadata read after the write. The body is read as UpdatedSpecification. The target must already
 * exist, so a save never creates a file, and it is checked against the caller's per-user
 * directory. Before writing, the session's OpenAPI examples service is told to remove its cached
 * contract for that path.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ContentSaveResponse
import io.ralraro.studio.internal.core.studio.dto.FileMetadata
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import java.io.File
import kotlin.reflect.typeOf

class SpecSaveHandler(private val cacheStrategy: CacheDirStrategy, private val baseDir: File) {
    suspend fun executeHandler(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val spec = pipelineContext.context.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(typeOf<UpdatedSpecification>())
        val specFile = File(spec.path)
        if (!specFile.exists()) {
            throw ContractException("File does not exist: ${specFile.canonicalPath}")
        }
        val sessionInfo = SessionContexts.resolveSessionInfo(pipelineContext)
        val userDir = cacheStrategy.resolve(baseDir, sessionInfo.userIdentifier)
        specFile.ensureWithinBase(userDir)
        val session = SessionContexts.resolveSession(pipelineContext)
        // Cache removal comes before the write and is keyed by specFile.path as received, not by
        // the canonical path. A failed write still leaves the entry cleared.
        session.openApiExamplesService.removeCachedContract(specFile.path)
        specFile.writeText(spec.content)
        // If metadata cannot be built after a successful write, the request fails with
        // ContractException even though the new content is already on disk.
        val metadata = FileMetadata.from(specFile) ?: throw ContractException("Saved file metadata unavailable")
        pipelineContext.call.respond(HttpStatusCode.OK, ContentSaveResponse(metadata))
    }
}
