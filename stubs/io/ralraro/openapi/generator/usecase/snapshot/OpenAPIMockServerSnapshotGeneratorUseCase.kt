// Stands in for the maker's OpenAPI generator: builds the dictionary of example values of a spec
// (one entry per component schema property, taken from its example, enum, default or type) and
// writes it beside the spec as <name>_dictionary.yaml, keeping values already in that file.
package io.ralraro.openapi.generator.usecase.snapshot

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.utilities.yamlMapper
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema
import java.io.File

object OpenAPIMockServerSnapshotGeneratorUseCase {
    fun execute(specFile: File, config: RalraroConfig, keepExisting: Boolean): File {
        val openApi = OpenApiSpecification.fromFile(specFile.canonicalPath, true).parsedOpenApi
        val dir = specFile.canonicalFile.parentFile
        val target = sequenceOf("yml", "yaml", "json").map { dir.resolve("${specFile.nameWithoutExtension}_dictionary.$it") }
            .firstOrNull { it.exists() } ?: dir.resolve("${specFile.nameWithoutExtension}_dictionary.yaml")
        val generated = openApi.components?.schemas.orEmpty().mapValues { (_, schema) -> valueOf(schema, openApi, 0) }
            .filterValues { it is Map<*, *> }
        val existing = if (keepExisting && target.exists())
            runCatching { yamlMapper.readValue(target, Map::class.java) }.getOrNull().orEmpty() else emptyMap<Any?, Any?>()
        val merged = generated.mapValues { (name, value) -> merge(value, existing[name]) } + existing.filterKeys { it !in generated.keys }.mapKeys { it.key.toString() }
        val mapper = if (target.extension == "json") ObjectMapper() else yamlMapper
        target.writeText(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(merged))
        return target
    }

    private fun merge(generated: Any?, existing: Any?): Any? = when {
        existing == null -> generated
        generated is Map<*, *> && existing is Map<*, *> ->
            generated.mapValues { (k, v) -> merge(v, existing[k]) } + existing.filterKeys { it !in generated.keys }
        else -> existing
    }

    private fun resolve(schema: Schema<*>, openApi: OpenAPI): Schema<*> =
        schema.`$ref`?.substringAfterLast('/')?.let { openApi.components?.schemas?.get(it) } ?: schema

    private fun valueOf(raw: Schema<*>, openApi: OpenAPI, depth: Int): Any? {
        val schema = resolve(raw, openApi)
        schema.example?.let { return it }
        schema.enum?.firstOrNull()?.let { return it }
        schema.default?.let { return it }
        if (depth > 5) return null
        val composed = schema.allOf ?: schema.oneOf ?: schema.anyOf
        if (composed != null) {
            val parts = composed.map { valueOf(it, openApi, depth + 1) }
            return if (parts.all { it is Map<*, *> }) parts.fold(emptyMap<Any?, Any?>()) { acc, m -> acc + (m as Map<*, *>) } else parts.firstOrNull()
        }
        val type = schema.type ?: schema.types?.firstOrNull() ?: if (schema.properties != null) "object" else "string"
        return when (type) {
            "object" -> schema.properties.orEmpty().mapValues { valueOf(it.value, openApi, depth + 1) }
            "array" -> listOfNotNull(schema.items?.let { valueOf(it, openApi, depth + 1) })
            "integer" -> (schema.minimum?.toLong() ?: 1L)
            "number" -> (schema.minimum?.toDouble() ?: 1.5)
            "boolean" -> true
            else -> when (schema.format) {
                "date" -> "2024-01-01"
                "date-time" -> "2024-01-01T00:00:00Z"
                "email" -> "user@example.com"
                "uuid" -> "123e4567-e89b-12d3-a456-426614174000"
                "uri", "url" -> "https://example.com"
                else -> "string"
            }
        }
    }
}
