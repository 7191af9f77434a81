/*
 * Holds one example file's name, operations, parsed example or parse error if any, and its source
 * strings.
 */
package io.ralraro.studio.internal.core.studio.asyncexamples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleOperation
import java.io.File

internal data class ExampleWithSources(
    val file: File,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val example: ExternalisedExample?,
    val parseError: String?,
    val sources: List<String>,
)
