// Stands in for the maker's config library: config versions, the Jackson mapper the versioned models are
// read with, `${NAME|ALT:default}` template tokens (values from system properties or the environment),
// the empty-value write filter and the v2 run-option map updates.
package io.ralraro.core.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.ResiliencyTestsConfig

@PublishedApi internal val configMapper: ObjectMapper = YAMLMapper().registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

enum class RalraroConfigVersion(@get:JsonValue val value: Int) {
    VERSION_1(1), VERSION_2(2), VERSION_3(3);

    companion object {
        val latestVersion = VERSION_3
        fun getByValue(value: Int): RalraroConfigVersion? = entries.firstOrNull { it.value == value }

        /** A missing or zero version is version 1; an unknown number gives null. */
        fun of(node: JsonNode?): RalraroConfigVersion? {
            val v = if (node == null || node.isNull) 0 else node.asText().trim().toIntOrNull() ?: return null
            return getByValue(if (v == 0) 1 else v)
        }

        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromJson(value: JsonNode?): RalraroConfigVersion =
            of(value) ?: throw IllegalArgumentException("Unsupported Ralraro config version $value")
    }
}

/** A template token: [startIndex]..[endIndex] (inclusive) of the text, its alternative names and the full text. */
data class ConfigTemplateVariable(val startIndex: Int, val endIndex: Int, val names: List<String>, val fullText: String) {
    val defaultValue: String? get() = fullText.removeSurrounding("\${", "}").substringAfter(':', "").takeIf { ':' in fullText }
}

object ConfigTemplateUtils {
    private val token = Regex("""\$\{([^}:]+)(?::([^}]*))?}""")

    fun findVariableTokens(text: String): List<ConfigTemplateVariable> = token.findAll(text).map {
        ConfigTemplateVariable(it.range.first, it.range.last, it.groupValues[1].split('|').map(String::trim), it.value)
    }.toList()

    fun isConfigTemplate(text: String): Boolean = token.containsMatchIn(text)

    fun isFullTemplateToken(text: String): Boolean = token.matches(text)

    fun createTemplate(names: List<String>, value: String): String = "\${${names.joinToString("|")}:$value}"

    /** Each token takes the first name set as a system property or environment variable, else its default; otherwise it stays. */
    fun resolveTemplateValue(text: String): String = token.replace(text) { m ->
        val names = m.groupValues[1].split('|').map(String::trim)
        names.firstNotNullOfOrNull { System.getProperty(it) ?: System.getenv(it) }
            ?: (if (m.groups[2] != null) m.groupValues[2] else m.value)
    }

    fun resolveTemplateValue(node: JsonNode): JsonNode = when (node) {
        is ObjectNode -> node.deepCopy().also { copy -> copy.properties().forEach { (k, v) -> copy.set<JsonNode>(k, resolveTemplateValue(v)) } }
        is ArrayNode -> node.deepCopy().also { copy -> (0 until copy.size()).forEach { copy.set(it, resolveTemplateValue(copy[it])) } }
        is TextNode -> if (isConfigTemplate(node.asText())) TextNode(resolveTemplateValue(node.asText())) else node
        else -> node
    }
}

/** The write filter: leaves out nulls and empty collections or maps. */
class EmptyConfigCollectionFilter {
    override fun equals(other: Any?): Boolean =
        other == null || (other is Collection<*> && other.isEmpty()) || (other is Map<*, *> && other.isEmpty())

    override fun hashCode(): Int = 0
}

object OpenAPITestConfig {
    fun updateWithBaseUrl(config: Map<String, Any>, baseUrl: String, resiliencyTests: ResiliencyTestsConfig): Map<String, Any> =
        config - setOf("host", "port", "basePath") + ("baseUrl" to baseUrl) +
            (resiliencyTests.enable?.let { mapOf("resiliencyTests" to mapOf("enable" to it.name)) } ?: emptyMap())
}

object OpenAPIMockConfig {
    fun updateWithPort(config: Map<String, Any>, port: Int): Map<String, Any> = config - "baseUrl" + ("port" to port)
}

fun <T> nonNullElse(first: T?, second: T?, both: (T, T) -> T): T? =
    if (first != null && second != null) both(first, second) else first ?: second
