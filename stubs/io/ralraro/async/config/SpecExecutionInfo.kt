// Stands in for the maker's AsyncAPI library: one AsyncAPI spec to run (file, broker port if any, path as
// written), and the AsyncAPI mock specs of a ralraro config with their in-memory broker ports.
package io.ralraro.async.config

import io.ralraro.async.internal.config.control.AsyncControlOptions
import io.ralraro.core.loadRalraroConfigOrNull
import java.io.File

data class SpecExecutionInfo(val file: File, val port: Int?, val path: String) {
    companion object {
        fun from(file: File) = SpecExecutionInfo(file, null, file.path)
    }
}

fun stubSpecFiles(configPath: String): List<SpecExecutionInfo> {
    val config = loadRalraroConfigOrNull(configPath) ?: return emptyList()
    return config.specificationSources.flatMap { it.mock }
        .filter { e -> runCatching { Regex("""(?m)^\s*"?asyncapi"?\s*:""").containsMatchIn(e.specFile.readText()) }.getOrDefault(false) }
        .map { e -> SpecExecutionInfo(e.specFile, AsyncControlOptions.from(config, e.specFile)?.controlServer?.port ?: e.port, e.specPathInConfig) }
}
