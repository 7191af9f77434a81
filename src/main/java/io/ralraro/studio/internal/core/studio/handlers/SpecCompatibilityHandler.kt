/*
 * Reads a posted UpdatedSpecification, resolves the caller's session and checks the posted content
 * for backward compatibility against the given path using the session's specWatcher. The checker's
 * result is sent back with status 200.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.compatibility.BackwardCompatibilityChecker
import io.ralraro.studio.internal.core.studio.dto.OpenApiBackwardCompatibilityResponse
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import java.io.File
import kotlin.reflect.typeOf

internal class SpecCompatibilityHandler {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.context
        // A null body raises CannotTransformContentToTypeException, so the check never runs
        // without a posted specification.
        val postedSpecification =
            call.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(
                typeOf<UpdatedSpecification>()
            )

        val session = SessionContexts.resolveSession(context)
        val checker = BackwardCompatibilityChecker(session.specWatcher)
        val response =
            checker.checkCompatibility(
                File(postedSpecification.path),
                postedSpecification.content
            )

        // The status is OK whatever the checker finds, so the outcome is carried only in the
        // response body.
        call.respond(HttpStatusCode.OK, response)
    }
}
