// Stands in for the maker's config library: the version 2 ralraro.yaml (contracts with a file-system or
// git source, provides = tests, consumes = mocks; test filter; proxy), read and written with Jackson,
// turned into the runtime RalraroConfig (transform) and built back from it (loadFrom).
package io.ralraro.core.config.v2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.kotlin.convertValue
import io.ralraro.core.ProxyConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.ResiliencyTestsConfig
import io.ralraro.core.SpecificationSource
import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.TestConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.configMapper
import java.io.File
import java.net.URI

data class RalraroConfigV2(
    val version: RalraroConfigVersion = RalraroConfigVersion.VERSION_2,
    val contracts: List<ContractConfig> = emptyList(),
    val test: TestConfiguration? = null,
    val proxy: ProxyConfig? = null,
) {
    fun transform(configFile: File? = null): RalraroConfig {
        val configDir = (configFile ?: File("ralraro.yaml")).absoluteFile.parentFile
        return RalraroConfig(
            version = version,
            specificationSources = contracts.map { contract ->
                val fs = contract.contractSource as? ContractConfig.FileSystemContractSource
                val git = contract.contractSource as? ContractConfig.GitContractSource
                val directory = fs?.directory ?: git?.directory ?: "."
                val root = SpecificationSource.specRoot(configDir, directory, git?.url)
                SpecificationSource(
                    directory = directory, gitUrl = git?.url, gitBranch = git?.branch,
                    test = contract.provides.orEmpty().flatMap { c -> c.specs().map { testEntry(root, it, c) } },
                    mock = contract.consumes.orEmpty().flatMap { c -> c.specs().map { mockEntry(root, it, c) } },
                )
            },
            testFilter = test?.filter,
            proxyConfig = proxy,
            configFile = configFile,
        )
    }

    private fun testEntry(root: File, path: String, c: SpecExecutionConfig) = when (c) {
        is SpecExecutionConfig.StringValue -> SpecificationSourceEntry(File(root, path), path)
        is SpecExecutionConfig.ObjectValue.FullUrl -> SpecificationSourceEntry(File(root, path), path, c.baseUrl, resiliencyTestSuite = c.resiliencyTests?.enable)
        is SpecExecutionConfig.ObjectValue.PartialUrl -> SpecificationSourceEntry(File(root, path), path,
            "http://${c.host ?: "localhost"}${c.port?.let { ":$it" }.orEmpty()}${c.basePath.orEmpty()}".takeIf { c.host != null || c.port != null })
        is SpecExecutionConfig.ConfigValue -> SpecificationSourceEntry(File(root, path), path, c.config["baseUrl"]?.toString(),
            specType = c.specType, config = c.config)
    }

    private fun mockEntry(root: File, path: String, c: SpecExecutionConfig) = when (c) {
        is SpecExecutionConfig.StringValue -> SpecificationSourceEntry(File(root, path), path)
        is SpecExecutionConfig.ObjectValue.FullUrl -> SpecificationSourceEntry(File(root, path), path, c.baseUrl, portOf(c.baseUrl))
        is SpecExecutionConfig.ObjectValue.PartialUrl -> SpecificationSourceEntry(File(root, path), path, port = c.port, host = c.host)
        is SpecExecutionConfig.ConfigValue -> SpecificationSourceEntry(File(root, path), path, port = c.config["port"]?.toString()?.toIntOrNull(),
            specType = c.specType, config = c.config)
    }

    companion object {
        private fun portOf(url: String): Int? = runCatching { URI(url).port }.getOrNull()?.takeIf { it > 0 }

        fun loadFrom(config: RalraroConfig): RalraroConfigV2 = RalraroConfigV2(
            contracts = config.specificationSources.map { s ->
                ContractConfig(
                    contractSource = s.gitUrl?.let { ContractConfig.GitContractSource(it, s.gitBranch, s.directory.takeIf { d -> d != "." }) }
                        ?: ContractConfig.FileSystemContractSource(s.directory),
                    provides = group(s.test) { e, specs ->
                        when {
                            e.config != null -> SpecExecutionConfig.ConfigValue(specs, e.specType.orEmpty(), e.config)
                            e.baseUrl != null -> SpecExecutionConfig.ObjectValue.FullUrl(e.baseUrl, specs, e.resiliencyTestSuite?.let(::ResiliencyTestsConfig))
                            else -> null
                        }
                    },
                    consumes = group(s.mock) { e, specs ->
                        when {
                            e.config != null -> SpecExecutionConfig.ConfigValue(specs, e.specType.orEmpty(), e.config)
                            e.port != null || e.host != null -> SpecExecutionConfig.ObjectValue.PartialUrl(e.host, e.port, specs = specs)
                            e.baseUrl != null -> SpecExecutionConfig.ObjectValue.FullUrl(e.baseUrl, specs)
                            else -> null
                        }
                    },
                )
            },
            test = config.testFilter?.let { TestConfiguration(it) },
            proxy = config.proxyConfig,
        )

        /** Entries with the same settings share one item, in first-seen order; plain entries become strings. */
        private fun group(entries: List<SpecificationSourceEntry>, build: (SpecificationSourceEntry, List<String>) -> SpecExecutionConfig?) =
            entries.groupBy { it.copy(specFile = File(""), specPathInConfig = "") }.values.flatMap { same ->
                build(same.first(), same.map { it.specPathInConfig })?.let(::listOf)
                    ?: same.map { SpecExecutionConfig.StringValue(it.specPathInConfig) }
            }.takeIf { it.isNotEmpty() }
    }
}

@JsonPropertyOrder("git", "filesystem", "provides", "consumes")
data class ContractConfig(
    @get:JsonIgnore val contractSource: ContractSource? = null,
    val provides: List<SpecExecutionConfig>? = null,
    val consumes: List<SpecExecutionConfig>? = null,
) {
    @get:JsonProperty("filesystem")
    val filesystem: FileSystemContractSource? get() = contractSource as? FileSystemContractSource

    @get:JsonProperty("git")
    val git: GitContractSource? get() = contractSource as? GitContractSource

    sealed interface ContractSource

    data class FileSystemContractSource(val directory: String = ".") : ContractSource

    data class GitContractSource(val url: String, val branch: String? = null, val directory: String? = null) : ContractSource

    companion object {
        @JvmStatic
        @JsonCreator
        fun create(
            @JsonProperty("filesystem") filesystem: FileSystemContractSource?,
            @JsonProperty("git") git: GitContractSource?,
            @JsonProperty("provides") provides: List<SpecExecutionConfig>?,
            @JsonProperty("consumes") consumes: List<SpecExecutionConfig>?,
        ) = ContractConfig(git ?: filesystem ?: FileSystemContractSource(), provides, consumes)
    }
}

/** A provides/consumes item: a plain path, {baseUrl, specs}, {host, port, basePath, specs} or {specType, config, specs}. */
@JsonDeserialize(using = SpecExecutionConfigDeserializer::class)
sealed interface SpecExecutionConfig {
    fun specs(): List<String>

    fun use(baseUrl: String, resiliencyTests: ResiliencyTestsConfig): SpecExecutionConfig =
        ObjectValue.FullUrl(baseUrl, specs(), resiliencyTests.takeIf { it.enable != null })

    fun use(port: Int): SpecExecutionConfig = ObjectValue.PartialUrl(port = port, specs = specs())

    data class StringValue(@get:JsonValue val value: String) : SpecExecutionConfig {
        override fun specs() = listOf(value)
    }

    sealed interface ObjectValue : SpecExecutionConfig {
        data class FullUrl(val baseUrl: String, val specs: List<String>, val resiliencyTests: ResiliencyTestsConfig? = null) : ObjectValue {
            override fun specs() = specs
        }

        data class PartialUrl(val host: String? = null, val port: Int? = null, val basePath: String? = null, val specs: List<String>) : ObjectValue {
            override fun specs() = specs
            override fun use(port: Int): SpecExecutionConfig = copy(port = port)
        }
    }

    data class ConfigValue(val specs: List<String>, val specType: String, val config: Map<String, Any>) : SpecExecutionConfig {
        override fun specs() = specs
    }
}

class SpecExecutionConfigDeserializer : JsonDeserializer<SpecExecutionConfig>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SpecExecutionConfig {
        val node: JsonNode = p.codec.readTree(p)
        if (!node.isObject) return SpecExecutionConfig.StringValue(node.asText())
        val specs = node["specs"]?.map { it.asText() }.orEmpty()
        fun text(key: String) = node[key]?.takeUnless { it.isNull }?.asText()
        return when {
            node.has("specType") || node.has("config") ->
                SpecExecutionConfig.ConfigValue(specs, text("specType").orEmpty(), configMapper.convertValue(node["config"] ?: configMapper.createObjectNode()))
            node.has("baseUrl") -> SpecExecutionConfig.ObjectValue.FullUrl(text("baseUrl").orEmpty(), specs,
                node["resiliencyTests"]?.let { ResiliencyTestsConfig(runCatching { ResiliencyTestSuite.valueOf(it["enable"].asText()) }.getOrNull()) })
            else -> SpecExecutionConfig.ObjectValue.PartialUrl(text("host"), text("port")?.toIntOrNull(), text("basePath"), specs)
        }
    }
}
