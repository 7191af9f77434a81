package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.configFilePath
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ConfigLoadResponse
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.dto.Specification
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

/** Receives a specification, checks that its file is valid and of a known spec type, and answers OK. */
internal fun specificationRoute(): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
    val specification = call.receive<Specification>()
    val specFile = validateSpecFile(File(specification.path))
        .unwrapOrContractException()
    val specType = specFile.requireSpecType()

    call.respond(HttpStatusCode.OK)
}

/**
 * Loads the Ralraro config from the session's working directory and answers with the
 * provided and consumed specs it lists; answers with an empty response when there is no config file.
 */
internal fun configLoadRoute(
    cacheDirStrategy: CacheDirStrategy,
    baseDir: File,
): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = loadConfig@{
    // Each session gets its own root under the base directory, so configs and spec paths are read
    // from that session's copy.
    val rootDir = cacheDirStrategy.resolve(
        baseDir,
        SessionContexts.resolveSessionInfo(this).sessionId(),
    )
    val configFile = rootDir.resolve(configFilePath)
    val configRelativePath = try {
        // Forward slashes keep the reported path the same on every OS, e.g. "sub\specmatic.yaml"
        // becomes "sub/ralraro.yaml"; a config outside the root or a failure falls back to the
        // file name alone.
        configFile.relativeToOrNull(rootDir)?.path?.replace(File.separatorChar, '/') ?: configFile.name
    } catch (e: Exception) {
        configFile.name
    }

    // A missing config is not an error: the client receives an empty response with OK.
    if (!configFile.exists()) {
        call.respond(HttpStatusCode.OK, ConfigLoadResponse())
        return@loadConfig
    }

    val config = loadRalraroConfig(configFile.path)
    val providedSpecs = mutableListOf<ProvidedSpec>()
    val consumedSpecs = mutableListOf<ConsumedSpec>()
    config.specificationSources.forEach { specificationSource ->
        specificationSource.test.forEach { test ->
            if (test.baseUrl == null) return@forEach
            // Only tests with a base URL are listed, so the empty-string fallback is never used
            // here.
            providedSpecs += ProvidedSpec(
                specFile = canonicalPathOf(rootDir, test.specFile),
                baseUrl = test.baseUrl ?: "",
                resiliencyTestSuite = test.resiliencyTestSuite ?: ResiliencyTestSuite.none,
            )
        }
        // Mocks without a port or on port 0 are skipped, so the 8080 fallback below is never used.
        specificationSource.mock.forEach { stub ->
            // Mocks without a port or on port 0 are not listed
            if (stub.port == null || stub.port == 0) return@forEach
            consumedSpecs += ConsumedSpec(
                specFile = canonicalPathOf(rootDir, stub.specFile),
                port = stub.port ?: 8080,
            )
        }
    }
    // The config's own version is sent next to the latest known version so the client can compare
    // the two.
    call.respond(
        HttpStatusCode.OK,
        ConfigLoadResponse(
            providedSpecs = providedSpecs,
            consumedSpecs = consumedSpecs,
            configFile = configRelativePath,
            configVersion = config.version.value,
            latestVersion = RalraroConfigVersion.latestVersion.value,
        ),
    )
}

/** Canonical path of [specFile], resolved against [baseDir] unless it is absolute. */
private fun canonicalPathOf(baseDir: File, specFile: File): String {
    return try {
        val resolved = if (specFile.isAbsolute) specFile else baseDir.resolve(specFile)
        resolved.canonicalPath
    } catch (e: Exception) {
        // Fallback when resolving against the base directory throws; the bare spec path is then
        // canonicalised against the process working directory instead.
        specFile.canonicalPath
    }
}
