/*
 * Maps spec files to ids inside a config's service definitions, either reusing a spec that already
 * points at the file or registering a new one. resolveDefinitionEntry drives the flow: it first
 * tries findMatchingSpec, then generates a unique id and places the spec either in the first
 * definition whose source directory contains the file or in a new file-system definition rooted at
 * ".". Every relative path and base directory is computed against the parent directory of
 * configFile. Definitions are never modified in place; updated lists are returned.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.v3.components.sources.SourceV3
import io.ralraro.core.config.v3.resolveElseThrow
import java.io.File
import java.nio.file.Path

internal class SpecDefinitionResolver(
    private val configResolver: RalraroConfigV3Resolver,
    private val configFile: File,
) {
    /**
     * The id is generated against an empty list, so it is never suffixed: "order-api" becomes
     * words "order" and "api", then "orderApi", then "orderApiSpec".
     */
    fun createDefinitionFor(file: File): Pair<String, Definition.Value> {
        val source =
            SourceV3.create(
                fileSystem =
                    SourceV3.FileSystem(
                        directory = ".",
                    ),
            )
        val id = generateSpecId(file.nameWithoutExtension, emptyList())

        return id to Definition.Value(
            source = RefOrValue.Value(source),
            specs = listOf(
                SpecificationDefinition.ObjectValue(
                    SpecificationDefinition.Specification(
                        id = id,
                        path = relativePathOf(source, file),
                    ),
                ),
            ),
        )
    }

    /**
     * An existing match returns the definitions unchanged along with that spec's id. Uniqueness of
     * a new id is checked against existingDefinitions, which defaults to the same list.
     */
    fun resolveDefinitionEntry(
        definitions: List<Definition>,
        file: File,
        existingDefinitions: List<Definition> = definitions,
    ): DefinitionsResult {
        findMatchingSpec(definitions, file)?.let { spec ->
            return DefinitionsResult(definitions = definitions, specId = spec.specificationId)
        }

        val generatedId = generateSpecId(file.nameWithoutExtension, existingDefinitions)
        val targetDefinition = findContainingDefinition(definitions, file)
        if (targetDefinition == null) {
            return DefinitionsResult(
                definitions = definitions + createDefinitionForFile(file, generatedId),
                specId = generatedId,
            )
        }

        return DefinitionsResult(
            definitions = addSpecToDefinitions(definitions, targetDefinition, file, generatedId),
            specId = generatedId,
        )
    }

    fun findMatchingSpec(
        definitions: List<Definition>,
        file: File,
    ): SpecificationDefinition? {
        // Definitions and their specs are scanned in list order, and the first match wins.
        definitions.forEach { definition ->
            val source = definition.definition.source.resolveElseThrow(configResolver)
            definition.definition.specs.forEach { spec ->
                if (matchesSpecFile(spec, source, file)) return spec
            }
        }
        return null
    }

    fun findContainingDefinition(
        definitions: List<Definition>,
        file: File,
    ): Definition? =
        definitions.firstOrNull { definition ->
            val source = definition.definition.source.resolveElseThrow(configResolver)
            val baseDirectory = resolveBaseDirectory(source)
            // Path.startsWith compares whole name elements, so "/a/spec" is not treated as
            // containing "/a/specs/x". Both sides are canonicalised, so ".." and symlinks compare
            // alike.
            file.canonicalOrAbsolute().toPath().startsWith(baseDirectory.canonicalOrAbsolute().toPath())
        }

    private fun matchesSpecFile(
        spec: SpecificationDefinition,
        source: SourceV3,
        file: File,
    ): Boolean =
        spec.matchesFile(source, file) ||
            normalizeSlashes(spec.specificationPath) == normalizeSlashes(relativePathOf(source, file))

    private fun addSpecToDefinitions(
        definitions: List<Definition>,
        target: Definition,
        file: File,
        id: String,
    ): List<Definition> {
        val source = target.definition.source.resolveElseThrow(configResolver)
        val spec =
            SpecificationDefinition.Specification(
                id = id,
                path = relativePathOf(source, file),
            )

        return definitions.map { definition ->
            if (definition != target) {
                return@map definition
            }

            definition.copy(
                definition = definition.definition.copy(
                    specs = definition.definition.specs + SpecificationDefinition.ObjectValue(spec),
                ),
            )
        }
    }

    private fun createDefinitionForFile(
        file: File,
        id: String,
    ): Definition {
        val source =
            SourceV3.create(
                fileSystem =
                    SourceV3.FileSystem(
                        directory = ".",
                    ),
            )
        val spec =
            SpecificationDefinition.Specification(
                id = id,
                path = relativePathOf(source, file),
            )
        return Definition(
            Definition.Value(
                source = RefOrValue.Value(source),
                specs = listOf(SpecificationDefinition.ObjectValue(spec)),
            ),
        )
    }

    // Builds a camelCase id ending in "Spec" from the file name; a numeric suffix is added when the id is taken
    private fun generateSpecId(
        fileName: String,
        definitions: List<Definition>,
    ): String {
        // Ids from every definition are gathered, and specs without an id are skipped.
        val existingIds =
            definitions
                .flatMap { it.definition.specs }
                .mapNotNull { it.specificationId }
                .toSet()
        val words =
            fileName
                .split(Regex("[^A-Za-z0-9]+"))
                .filter { it.isNotBlank() }
        val base =
            words
                .joinToString(separator = "") { capitalizeWord(it) }
                .replaceFirstChar { it.lowercase() }
                .ifBlank { "spec" }
                .let { value -> if (value.first().isLetter()) value else "spec$value" }
        val withSuffix = "${base}Spec"

        if (withSuffix !in existingIds) {
            return withSuffix
        }

        // Numbering starts at 2: if "orderApiSpec" is taken, "orderApiSpec2" is tried, then
        // "orderApiSpec3", and so on.
        return generateSequence(2, ::increment)
            .map { index -> "$withSuffix$index" }
            .first { it !in existingIds }
    }

    private fun relativePathOf(
        source: SourceV3,
        file: File,
    ): String {
        // Path.relativize throws when the two paths cannot be related, such as when they have
        // different roots, and the absolute file path is used instead.
        return runCatching {
            resolveBaseDirectory(source)
                .canonicalOrAbsolute()
                .toPath()
                .relativize(file.canonicalOrAbsolute().toPath())
                .toPosixString()
        }.getOrElse {
            file.canonicalOrAbsolute().toPath().toPosixString()
        }
    }

    private fun resolveBaseDirectory(source: SourceV3): File {
        // A blank directory or "." means the config file's own directory; any other value is
        // resolved relative to it.
        val directory = source.fileSystem?.directory?.takeIf { it.isNotBlank() && it != "." } ?: return configFile.parentFile
        return File(configFile.parentFile, directory)
    }

    private fun normalizeSlashes(value: String): String = value.trim().replace('\\', '/')

    /**
     * normalize drops "." and redundant ".." segments before the separators are unified.
     */
    private fun Path.toPosixString(): String = normalize().toString().replace('\\', '/')

    /**
     * canonicalFile can throw an IOException, and the absolute path is the fallback.
     */
    private fun File.canonicalOrAbsolute(): File = runCatching { canonicalFile }.getOrElse { absoluteFile }

    private fun capitalizeWord(value: String): String =
        value.lowercase().replaceFirstChar { c -> c.uppercase() }

    private fun increment(index: Int): Int = index + 1
}
