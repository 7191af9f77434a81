/*
 * Mirrors ExampleWithSources but collects sources in a LinkedHashSet, so repeated sources collapse
 * while first-insertion order is kept.
 */
package io.ralraro.studio.internal.core.studio.asyncexamples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleOperation
import java.io.File

internal data class ExampleWithSourcesBuilder(
    val file: File,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val example: ExternalisedExample?,
    val parseError: String?,
    val sources: LinkedHashSet<String>,
) {
    /**
     * toList copies the set in insertion order, so later changes to the set don't reach the built
     * value.
     */
    fun build(): ExampleWithSources = ExampleWithSources(
        file = file,
        name = name,
        operations = operations,
        example = example,
        parseError = parseError,
        sources = sources.toList(),
    )
}
