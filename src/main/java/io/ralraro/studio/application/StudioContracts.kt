/*
 * Loads the contracts listed in the spec directory's ralraro.yaml before Studio starts, and never
 * lets a failure in this step escape. preloadContractsForStudio wraps the work and logs any
 * throwable instead of propagating it. The config and source loaders are parameters with defaults
 * so they can be swapped. JvmName keeps the JVM class name RalraroStudioCommandKt for these
 * top-level functions.
 */
@file:JvmName("RalraroStudioCommandKt")

package io.ralraro.studio.application

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractsSelectorPredicate
import java.io.File

fun preloadContractsForStudio(
    specDir: File,
    configLoader: (String) -> RalraroConfig? = ::loadConfig,
    sourceLoader: (RalraroConfig) -> List<ContractSource> = ::loadContractSources
) {
    try {
        loadContractsFromSpec(specDir, configLoader, sourceLoader)
    } catch (e: Throwable) {
        logger.log(e, "Failed to preload contracts for Studio startup: ${e.message}")
    }
}

/**
 * Does nothing when ralraro.yaml is missing from specDir or the config loads as null.
 */
private fun loadContractsFromSpec(
    specDir: File,
    configLoader: (String) -> RalraroConfig?,
    sourceLoader: (RalraroConfig) -> List<ContractSource>
) {
    val configFile = specDir.resolve("ralraro.yaml").canonicalFile
    if (!configFile.exists()) {
        return
    }

    val config = configLoader(configFile.canonicalPath) ?: return
    // Contracts are checked out under .ralraro inside the spec directory.
    val workingDirectory = specDir.resolve(".ralraro").canonicalFile
    val contractSources = sourceLoader(config)

    // Each source loads both its test and stub contracts into the working directory, and the
    // config path is passed along.
    contractSources.forEach { source ->
        source.loadContracts(ContractsSelectorPredicate(::combineContracts), workingDirectory.canonicalPath, configFile.canonicalPath)
    }
}

private fun loadConfig(path: String): RalraroConfig? = loadRalraroConfigOrNull(path)

/**
 * Whether branch matching applies comes from the loaded config itself.
 */
private fun loadContractSources(config: RalraroConfig): List<ContractSource> =
    config.loadSources(config.matchBranchEnabled)

private fun combineContracts(source: ContractSource) =
    source.testContracts + source.stubContracts
