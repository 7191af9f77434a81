// Stands in for the maker's config library: the version-neutral runtime view of ralraro.yaml|yml|json
// (v1, v2 or v3, read with Jackson and turned into this view by each version's transform), its loaders,
// the spec entries it lists (tests with a base URL, mocks with a port) and the v2 test/proxy sections.
package io.ralraro.core

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.configMapper
import io.ralraro.core.config.v1.RalraroConfigV1
import io.ralraro.core.config.v2.RalraroConfigV2
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.FileSystemContractSource
import io.ralraro.core.utilities.GitContractSource
import kotlinx.serialization.Serializable
import java.io.File
import java.net.URI

@Serializable
enum class ResiliencyTestSuite { all, none }

data class ResiliencyTestsConfig(val enable: ResiliencyTestSuite? = null)

data class TestConfiguration(val filter: String? = null)

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
data class ProxyConfig(
    val host: String? = null,
    val port: Int? = null,
    val baseUrl: String? = null,
    val targetUrl: String? = null,
    val timeoutInMilliseconds: Long? = null,
    val adapters: Any? = null,
    val consumes: List<String>? = null,
    val https: Any? = null,
    val outputDirectory: List<String>? = null,
) {
    // The proxy's own members: the specs it mocks (consumes) and its address, target and timeout.
    fun mockSpecifications(): List<File> = consumes.orEmpty().map { File(it).absoluteFile }
    fun getPortOrDefault(): Int = port ?: baseUrl?.let { URI(it).port.takeIf { p -> p > 0 } } ?: 9000
    fun getHostOrDefault(default: String): String = host ?: baseUrl?.let { URI(it).host } ?: default
    fun getTargetUrl(orElse: () -> String): String = targetUrl ?: orElse()
    fun getTimeoutInMillisecondsOrDefault(): Long = timeoutInMilliseconds ?: 6000L
    val httpsConfig: Map<*, *>? get() = https as? Map<*, *>
}

/** One spec of the config: [specFile] is absolute, [specPathInConfig] as written in the file. */
data class SpecificationSourceEntry(
    val specFile: File,
    val specPathInConfig: String,
    val baseUrl: String? = null,
    val port: Int? = null,
    val resiliencyTestSuite: ResiliencyTestSuite? = null,
    val host: String? = null,
    val specType: String? = null,
    val config: Map<String, Any>? = null,
    val examples: List<String>? = null,
    val dictionary: String? = null,
)

/** A contract source: a directory relative to the config file, or a git repository checked out under .ralraro. */
data class SpecificationSource(
    val directory: String = ".",
    val gitUrl: String? = null,
    val gitBranch: String? = null,
    val test: List<SpecificationSourceEntry> = emptyList(),
    val mock: List<SpecificationSourceEntry> = emptyList(),
) {
    companion object {
        fun specRoot(configDir: File, directory: String?, gitUrl: String?): File = when {
            gitUrl != null -> File(configDir, ".ralraro/" + GitContractSource.repoName(gitUrl)).let { if (directory.isNullOrBlank() || directory == ".") it else File(it, directory) }
            directory.isNullOrBlank() || directory == "." -> configDir
            File(directory).isAbsolute -> File(directory)
            else -> File(configDir, directory)
        }
    }
}

class RalraroConfig(
    val version: RalraroConfigVersion = RalraroConfigVersion.latestVersion,
    val specificationSources: List<SpecificationSource> = emptyList(),
    val testFilter: String? = null,
    val stubStartTimeoutInMilliseconds: Long = 20_000,
    val matchBranchEnabled: Boolean = false,
    val proxyConfig: ProxyConfig? = null,
    val configFile: File? = null,
) {
    private fun mocksOf(specFile: File) = specificationSources.flatMap { it.mock }.filter { canonical(it.specFile) == canonical(specFile) }

    fun getStubExampleDirs(specFile: File): List<String> = mocksOf(specFile).flatMap { it.examples.orEmpty() }.distinct()

    fun getStubStrictMode(default: Boolean?): Boolean? = default

    fun getStubDictionary(specFile: File): String? = mocksOf(specFile).firstNotNullOfOrNull { it.dictionary }

    fun loadSources(useCurrentBranch: Boolean): List<ContractSource> = specificationSources.map { s ->
        val tests = s.test.map { it.specPathInConfig }
        val stubs = s.mock.map { it.specPathInConfig }
        if (s.gitUrl != null) GitContractSource(s.gitUrl, s.gitBranch, s.directory, tests, stubs, useCurrentBranch)
        else FileSystemContractSource(s.directory, tests, stubs)
    }
}

private fun canonical(f: File) = runCatching { f.canonicalPath }.getOrElse { f.absolutePath }

var configFilePath: String = "ralraro.yaml"

private val configFileNames = listOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

/** A directory gives its first existing ralraro.yaml|yml|json (else ralraro.yaml); a file path is kept. */
fun getConfigFilePath(path: String): String {
    val file = File(path)
    val isDir = file.isDirectory || (!file.exists() && file.extension.lowercase() !in setOf("yaml", "yml", "json"))
    if (!isDir) return file.path
    return (configFileNames.map { File(file, it) }.firstOrNull { it.isFile } ?: File(file, configFileNames.first())).path
}

fun loadRalraroConfig(path: String): RalraroConfig {
    val file = File(getConfigFilePath(path))
    if (!file.isFile) throw ContractException("Ralraro config file ${file.path} does not exist")
    val tree: JsonNode = configMapper.readTree(file.readText())
    val resolved = ConfigTemplateUtils.resolveTemplateValue(tree)
    return when (RalraroConfigVersion.of(tree["version"])) {
        RalraroConfigVersion.VERSION_1 -> configMapper.treeToValue(resolved, RalraroConfigV1::class.java).transform(file)
        RalraroConfigVersion.VERSION_2 -> configMapper.treeToValue(resolved, RalraroConfigV2::class.java).transform(file)
        RalraroConfigVersion.VERSION_3 -> configMapper.treeToValue(resolved, RalraroConfigV3::class.java).transform(file)
        null -> throw ContractException("Unsupported Ralraro config version in ${file.path}")
    }
}

fun loadRalraroConfigOrNull(path: String): RalraroConfig? =
    if (!File(getConfigFilePath(path)).isFile) null
    else runCatching { loadRalraroConfig(path) }.onFailure { logger.log(it, "Could not load ${getConfigFilePath(path)}") }.getOrNull()

fun loadRalraroConfigOrDefault(path: String): RalraroConfig = loadRalraroConfigOrNull(path) ?: RalraroConfig()

fun loadRalraroConfigIfAvailableElseDefault(path: String): RalraroConfig = loadRalraroConfigOrDefault(path)
