/*
 * Reads a project's config file into a version-specific loader and writes config objects back out
 * as YAML or JSON text. The companion's load finds the config path, and loadFile reads the raw
 * tree and picks a branch by its version. Each branch builds a template index from the raw tree
 * before template values are resolved, then hands the typed config to a modifier. A missing file
 * yields an empty version 3 config instead. Subclasses chain the with* methods and call save,
 * which emits text through serializeV2 or serializeV3 with the mapper chosen by the file's
 * extension.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.ProxyConfig
import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.EmptyConfigCollectionFilter
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v1.RalraroConfigV1
import io.ralraro.core.config.v2.RalraroConfigV2
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.execution.handlers.ConfigV2Modifier
import io.ralraro.studio.internal.core.studio.modifier.ConfigV3Modifier
import java.io.File
import java.nio.file.Path

abstract class ConfigLoader {

    abstract val version: RalraroConfigVersion
    /**
     * Index of template strings captured from the raw file at load time, keyed by breadcrumb path;
     * it is attached to every write made by writeConfig.
     */
    protected abstract val configSubstitution: ConfigTemplateIndex
    protected abstract val configFile: File

    abstract fun withProxy(proxyConfig: ProxyConfig): ConfigLoader
    abstract fun withProvidedSpec(providedSpec: ProvidedSpec): ConfigLoader
    abstract fun withConsumedSpec(consumedSpec: ConsumedSpec): ConfigLoader
    open fun self(): ConfigLoader = this
    abstract fun save()

    protected fun serializeV2(config: RalraroConfigV2): String = writeConfig(config)
    protected fun serializeV3(config: RalraroConfigV3): String = writeConfig(config)
    @JvmName("serializeV3Receiver")
    protected fun RalraroConfigV3.serializeV3(): String = serializeV3(this)
    fun version(): RalraroConfigVersion = version
    /**
     * Returns self(), so this upgrades nothing unless a subclass overrides self; by default it is
     * the same instance.
     */
    fun upgradedToLatest(): ConfigLoader = self()

    /**
     * The value is first turned into a tree so the whole output passes through the JsonNode
     * serializer registered in newMapper; the substitution attribute is set only on this writer,
     * leaving the shared mapper unchanged.
     */
    private fun writeConfig(value: Any): String {
        val mapper = mapperFor(configFile)
        val node: JsonNode = mapper.valueToTree(value)
        return mapper
            .writer()
            .withAttribute(SubstitutionKeys.SUBSTITUTION_ATTRIBUTE, configSubstitution)
            .writeValueAsString(node)
    }

    /**
     * Example: " a\\b " becomes "a/b".
     */
    protected fun normalizeSeparators(value: String): String {
        return value.trim().replace('\\', '/')
    }

    /**
     * normalize drops "." and folds ".." segments before separators are unified, so "a/./b/../c"
     * becomes "a/c".
     */
    protected fun normalizePath(path: Path): String {
        return path.normalize().toString().replace('\\', '/')
    }

    /**
     * canonicalFile can throw an IOException; in that case the absolute path is used, without
     * symlinks resolved.
     */
    protected fun toCanonicalFile(file: File): File {
        return runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }
    }

    @JvmName("normalizeSeparatorsReceiver")
    protected fun String.normalizeSeparators(): String = normalizeSeparators(this)
    @JvmName("normalizePathReceiver")
    protected fun Path.normalizePath(): String = normalizePath(this)
    @JvmName("toCanonicalFileReceiver")
    protected fun File.toCanonicalFile(): File = toCanonicalFile(this)


    companion object {
        // YAML output has no leading "---", quotes strings only where needed, writes no YAML type
        // or object-id tags and does not wrap long lines.
        private val yamlFactory: YAMLFactory = YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
            .disable(YAMLGenerator.Feature.USE_NATIVE_OBJECT_ID)
            .disable(YAMLGenerator.Feature.SPLIT_LINES)
        private val yamlMapper: ObjectMapper = newMapper(yamlFactory)
        private val jsonMapper: ObjectMapper = newMapper()

        // The factory is typed Any?, so calling with no argument gives a plain JSON mapper;
        // unknown properties are ignored so that extra keys in a file do not fail parsing.
        private fun newMapper(factory: Any? = null): ObjectMapper {
            return (if (factory is YAMLFactory) ObjectMapper(factory) else ObjectMapper()).apply {
                setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                registerKotlinModule().registerModule(
                    SimpleModule().addSerializer(JsonNode::class.java, JsonNodeSubstitutionSerializer())
                )
                // This call replaces the NON_EMPTY default set above, so
                // EmptyConfigCollectionFilter alone decides which values and contents are left
                // out.
                setDefaultPropertyInclusion(
                    JsonInclude.Value.construct(JsonInclude.Include.CUSTOM, JsonInclude.Include.CUSTOM)
                        .withValueFilter(EmptyConfigCollectionFilter::class.java)
                )
            }
        }

        private fun mapperFor(file: File): ObjectMapper {
            // The check ignores case, so "app.JSON" uses JSON; every other name, including .yml
            // and .yaml, uses YAML.
            return if (file.name.lowercase().endsWith(".json")) jsonMapper else yamlMapper
        }

        fun load(file: File): ConfigLoader {
            // canonicalPath can throw an IOException. When the resolved path is missing or is a
            // directory, loadDefault gets that same path, so a later save writes there.
            val configFile = File(getConfigFilePath(file.canonicalPath))
            return configFile.takeIf { it.exists() && it.isFile }
                ?.let(::loadFile)
                ?: loadDefault(configFile)
        }

        fun loadFile(file: File): ConfigLoader {
            // The file is always read with the YAML mapper, whatever its extension.
            val configFileContent: JsonNode = yamlMapper.readTree(file.readText())

            // A version that matches none of the branches ends in the ContractException.
            return when(configFileContent.parseVersion()) {
                RalraroConfigVersion.VERSION_1 -> {
                    // The index is taken from the raw tree before resolveTemplateValue runs, so
                    // template strings are recorded at their original positions.
                    val templateIndex = ConfigTemplateIndex.parse(configFileContent)
                    val config = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(configFileContent), RalraroConfigV1::class.java)
                    ConfigV2Modifier.fromV1(config, file, templateIndex)
                }
                RalraroConfigVersion.VERSION_2 -> {
                    val templateIndex = ConfigTemplateIndex.parse(configFileContent)
                    val config = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(configFileContent), RalraroConfigV2::class.java)
                    ConfigV2Modifier(config, file, templateIndex)
                }
                RalraroConfigVersion.VERSION_3 -> {
                    // The "components" section is converted to a Map, or left empty if it is
                    // absent or not an object. With the file path, it lets the index follow $ref
                    // entries into components.
                    val resolver = RalraroConfigV3Resolver(yamlMapper.convertValue(configFileContent.childObject("components"), Map::class.java), file.toPath())
                    val templateIndex = ConfigTemplateIndex.parseWithResolver(configFileContent, resolver)
                    val config = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(configFileContent), RalraroConfigV3::class.java)
                    ConfigV3Modifier(config, file, templateIndex)
                }
                else -> throw ContractException("Unsupported Ralraro config version")
            }
        }

        fun loadDefault(file: File): ConfigLoader {
            // A fresh version 3 config with an empty template index; nothing is written to the
            // file until save.
            val config = RalraroConfigV3(version = RalraroConfigVersion.VERSION_3)
            return ConfigV3Modifier(config, file, ConfigTemplateIndex.empty())
        }

        // A missing or zero version is treated as version 1
        private fun JsonNode.parseVersion(): RalraroConfigVersion? {
            // Integer nodes and numeric text both count, so version: "3" gives 3. A fractional
            // number or non-numeric text gives null, and so version 1.
            val version = when {
                this["version"] == null -> null
                this["version"].isInt || this["version"].isLong -> this["version"].asInt()
                this["version"].isTextual -> this["version"].asText().toIntOrNull()
                else -> null
            }

            if (version == null || version == 0) return RalraroConfigVersion.VERSION_1
            // Any other number is looked up as it stands.
            return RalraroConfigVersion.getByValue(version)
        }

        // A null receiver, a missing child or a non-object child all give a new empty object node,
        // so callers never handle null.
        fun JsonNode?.childObject(name: String): ObjectNode {
            val child = this?.get(name)
            return if (child != null && child.isObject) child as ObjectNode else yamlMapper.createObjectNode()
        }
    }
}
