package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.responseType
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import io.ralraro.studio.internal.core.studio.compatibility.BackwardCompatibilityChecker
import io.ralraro.studio.internal.core.studio.dto.OpenApiBackwardCompatibilityResponse
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import java.io.File
import kotlin.reflect.typeOf

internal class SpecCompatibilityHandler {
    @OptIn(InternalAPI::class)
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.context
        val postedSpecification =
            call.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(
                typeOf<UpdatedSpecification>()
            )

        val session = SessionContexts.resolveSession(context)
        val checker = BackwardCompatibilityChecker(session.config())
        val response =
            checker.checkCompatibility(
                File(postedSpecification.path),
                postedSpecification.content
            )

        val statusCode = HttpStatusCode.OK
        call.response.status(statusCode)
        if (response !is OutgoingContent && response !is ByteArray) {
            call.response.responseType = typeInfo<OpenApiBackwardCompatibilityResponse>()
        }
        @Suppress("DEPRECATION_ERROR")
        call.response.pipeline.execute(call, response)
    }
}
