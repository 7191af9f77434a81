// Stands in for the maker's core library: a reportable issue (message, breadcrumb, rule ids,
// source locations), the breadcrumb type and the converter from breadcrumbs to JSONPath.
package io.ralraro.core

import kotlinx.serialization.Serializable

@Serializable
data class IssueRuleViolation(val id: String, val title: String = "")

@Serializable
data class SourceLocation(val filePath: String, val line: Int? = null)

@Serializable
data class Issue(
    val message: String,
    val breadCrumb: String = "",
    val jsonPath: String? = null,
    val severity: String = "error",
    val ruleViolations: List<IssueRuleViolation> = emptyList(),
    val sourceLocations: List<SourceLocation> = emptyList(),
    val isPartial: Boolean = false,
)

/** A "/"-separated location inside a document, e.g. "contracts/0/provides". */
data class BreadCrumb(val value: String) {
    fun plus(segment: String): BreadCrumb = BreadCrumb(if (value.isEmpty()) segment else "$value/$segment")
    override fun toString(): String = value

    companion object {
        val SOAP_ACTION = BreadCrumb("SOAPAction")
        fun from(vararg segments: String): BreadCrumb = BreadCrumb(segments.joinToString("/"))
    }
}

/**
 * Turns a JSON-pointer breadcrumb ("/paths/~1pets/get") into a JSONPath ("$.paths['/pets'].get");
 * [config] renames breadcrumb segments that differ from document keys.
 */
class BreadCrumbToJsonPathConverter(private val config: Map<String, String> = emptyMap()) {
    fun toJsonPath(breadCrumb: String): String {
        val segments = breadCrumb.removePrefix("/").split("/").filter { it.isNotEmpty() }
            .map { config[it] ?: it.replace("~1", "/").replace("~0", "~") }
        return "$" + segments.joinToString("") { if (it.matches(Regex("[A-Za-z_][A-Za-z0-9_]*"))) ".$it" else "['$it']" }
    }

    companion object {
        val commonConfig: Map<String, String> = emptyMap()
    }
}

fun Map<String, String>.getCaseInsensitive(key: String): Map.Entry<String, String>? =
    entries.firstOrNull { it.key.equals(key, ignoreCase = true) }

val OPENAPI_FILE_EXTENSIONS: List<String> = listOf("yaml", "yml", "json")
