/*
 * Exports provided and consumed specifications into the project's ralraro config and saves it. The
 * config is loaded from the per-user project directory and upgraded only on request. Each
 * non-blank spec entry is then folded in, one at a time, with its path resolved against that
 * directory. After saving, ralraro.yaml in the directory is put under the session's spec watcher.
 * The reply carries the saved config's version and that file's relative path.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader as ProjectConfig
import io.ralraro.studio.internal.core.studio.dto.ExportRalraroRequest
import io.ralraro.studio.internal.core.studio.dto.ExportRalraroResponse
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import java.io.File

class ExportRalraroHandler(
    private val cacheDirStrategy: CacheDirStrategy,
    private val baseDirectory: File
) {
    suspend fun create(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        unit: Unit
    ) {
        val call = pipelineContext.context
        val request = call.receive<ExportRalraroRequest>()

        val userIdentifier = SessionContexts.resolveSessionInfo(pipelineContext).userIdentifier
        val projectDirectory = cacheDirStrategy.resolve(baseDirectory, userIdentifier)

        // Entries whose specification is empty or whitespace-only are dropped without error.
        val providesSpecifications = request.provides.filter { it.specification.isNotBlank() }
        val consumesSpecifications = request.consumes.filter { it.specification.isNotBlank() }

        val originalConfig = ProjectConfig.load(projectDirectory)
        // An upgrade happens only when the loaded version differs from latest and the request sets
        // upgradeToLatest; otherwise the loaded config is kept as is.
        val configToWrite = when {
            originalConfig.version() == RalraroConfigVersion.latestVersion -> originalConfig
            request.upgradeToLatest -> originalConfig.upgradedToLatest()
            else -> originalConfig
        }

        // Each withProvidedSpec/withConsumedSpec call returns a config that is reassigned here, so
        // all provided specs are applied before any consumed ones.
        var ralraroConfig: ProjectConfig = configToWrite
        // A blank baseUrl is stored as null.
        providesSpecifications.forEach { provides ->
            ralraroConfig = ralraroConfig.withProvidedSpec(
                providedSpec = provides.copy(
                    specification = resolveSpecPath(projectDirectory, provides.specification),
                    baseUrl = provides.baseUrl?.takeIf { it.isNotBlank() }
                )
            )
        }

        consumesSpecifications.forEach { consumes ->
            ralraroConfig = ralraroConfig.withConsumedSpec(
                consumedSpec = consumes.copy(specification = resolveSpecPath(projectDirectory, consumes.specification))
            )
        }

        ralraroConfig.save()
        // This path is fixed by name, not taken from save().
        val exportedSpecification = projectDirectory.resolve("ralraro.yaml")
        SessionContexts.resolveSession(pipelineContext).specWatcher.watchFiles(listOf(exportedSpecification))
        val exportPath = try {
            exportedSpecification.relativeToOrNull(projectDirectory)?.path?.replace(File.separatorChar, '/') ?: exportedSpecification.name
        } catch (e: Exception) {
            exportedSpecification.name
        }
        call.respond(
            HttpStatusCode.OK,
            ExportRalraroResponse(
                version = ralraroConfig.version().value,
                relativePath = exportPath
            )
        )
    }

    /**
     * Trims the input, keeps absolute paths and resolves relative ones under the project
     * directory, e.g. " specs/api.yaml " with /p gives /p/specs/api.yaml; ".." segments are not
     * normalized.
     */
    private fun resolveSpecPath(projectDirectory: File, rawPath: String): String {
        val parsedPath = File(rawPath.trim())
        return if (parsedPath.isAbsolute) parsedPath.path else projectDirectory.resolve(parsedPath.path).path
    }
}
