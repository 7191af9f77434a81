/*
 * Reads an UpdatedSpecification from the request body, confirms the named file exists and checks
 * it against the caller's per-user directory. It then accepts only files whose name is in the
 * NetworkFileUtils config-file list. A SpecRunner is built from the session, the call identity and
 * the configured port range. Its execute call is handed to the session's task registry under a
 * fresh UUID, and the response carries that UUID as an SseId.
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
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.events.SpecRunner
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.settings.AppSettings
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf

/**
 * Starts a Ralraro config run in the background and answers with the id of its event stream.
 */
class SpecRunHandler(private val cacheStrategy: CacheDirStrategy, private val baseDir: File, private val settings: AppSettings) {
    suspend fun executeHandler(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // A null body raises CannotTransformContentToTypeException, so a missing body fails the
        // same way as one that cannot be read as UpdatedSpecification.
        val spec = pipelineContext.context.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(typeOf<UpdatedSpecification>())
        val specFile = File(spec.path)
        if (!specFile.exists()) {
            throw ContractException("File does not exist: ${specFile.canonicalPath}")
        }
        val sessionInfo = SessionContexts.resolveSessionInfo(pipelineContext)
        val userDir = cacheStrategy.resolve(baseDir, sessionInfo.userIdentifier)
        // The directory checked here comes from the cache strategy applied to baseDir and this
        // session's user identifier, so the outcome depends on who is calling.
        specFile.ensureWithinBase(userDir)

        // Only files named as Ralraro config files may be run; any other spec under the base is
        // rejected.
        if(!NetworkFileUtils.ralraroConfigFileNames().contains(specFile.name)) throw ContractException("Only Ralraro config files can be executed")

        // The same runId is the task key at launch and the id returned to the client, which ties
        // the stream id to this run.
        val runId = UUID.randomUUID().toString()
        // The session is resolved here and again at launch, both times from the same pipeline
        // context.
        val runner = SpecRunner(
            studio = SessionContexts.resolveSession(pipelineContext),
            sessionId = CallIdentity.resolve(pipelineContext.context),
            portRange = settings.portRange
        )
        SessionContexts.resolveSession(pipelineContext).taskRegistry.launch(runId) {
            runner.execute(runId, specFile)
        }
        pipelineContext.call.respond(HttpStatusCode.OK, SseId(runId))
    }
}
