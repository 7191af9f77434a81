/*
 * Saves a config form for the session's user. The request's config must be a JSON object. It is
 * serialized against the existing config file under the user's project directory and written as
 * UTF-8. The written file is then watched by the session's spec watcher. The reply gives the
 * file's path relative to the project directory and the format returned by the serializer.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ConfigFormSaveRequest
import io.ralraro.studio.internal.core.studio.dto.ConfigFormSaveResponse
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import kotlinx.serialization.json.JsonObject
import java.io.File

class ConfigFormSaveHandler(
    private val cacheDirStrategy: CacheDirStrategy,
    private val baseDirectory: File
) {
    suspend fun create(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        unit: Unit
    ) {
        val call = pipelineContext.context
        val request = call.receive<ConfigFormSaveRequest>()
        val configPayload = request.config
        // Any payload that is not a JsonObject is rejected before the session or file system is
        // used.
        if (configPayload !is JsonObject) {
            throw ContractException("Config payload must be a JSON object")
        }
        val userIdentifier = SessionContexts.resolveSessionInfo(pipelineContext).userIdentifier
        val projectDirectory = cacheDirStrategy.resolve(baseDirectory, userIdentifier)
        val configFile = File(getConfigFilePath(projectDirectory.path))

        // Called before mkdirs and the write.
        ensureWithinBase(configFile, projectDirectory)
        configFile.parentFile?.mkdirs()

        val (yaml, persisted) = serializeConfigFor(
            yamlPayload = configPayload,
            existing = configFile
        )
        configFile.writeText(yaml, Charsets.UTF_8)
        SessionContexts.resolveSession(pipelineContext).specWatcher.watchFiles(listOf(configFile))

        val exportPath = try {
            // Separators become '/' on every OS, e.g. C:\proj\cfg\a.yaml under C:\proj gives
            // cfg/a.yaml; if the file is outside the directory or this throws, only the file name
            // is sent.
            configFile.relativeToOrNull(projectDirectory)?.path?.replace(File.separatorChar, '/') ?: configFile.name
        } catch (e: Exception) {
            configFile.name
        }
        call.respond(
            HttpStatusCode.OK,
            ConfigFormSaveResponse(
                saved = true,
                location = exportPath,
                format = persisted
            )
        )
    }
}
