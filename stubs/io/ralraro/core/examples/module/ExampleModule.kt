// Stands in for the maker's core library: where a spec's example files live (the directories named
// for it in ralraro.yaml, then the `<spec>_examples` directory beside it) and reading them.
package io.ralraro.core.examples.module

import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.mock.ScenarioStub
import java.io.File

class ExampleModule(private val ralraroConfig: RalraroConfig) {
    fun getExamplesDirPaths(spec: File): List<File> =
        (ralraroConfig.getStubExampleDirs(spec).map(::File) + defaultExampleDir(spec)).distinctBy { it.absoluteFile.normalize() }

    fun getFirstExampleDir(spec: File): File = getExamplesDirPaths(spec).first()

    /** The parsed examples of [spec]; files that do not parse are skipped unless [strict]. */
    fun getExamplesFor(spec: File, strict: Boolean): List<ScenarioStub> =
        getExamplesDirPaths(spec).flatMap { dir -> dir.listFiles { f -> f.extension == "json" }?.sortedBy { it.name }.orEmpty() }
            .mapNotNull { file ->
                runCatching { ScenarioStub.readFromFile(file) }
                    .onFailure { if (strict) throw it else logger.debug("Skipping example ${file.path}: ${it.message}") }
                    .getOrNull()
            }

    companion object {
        fun defaultExampleDir(spec: File): File = spec.absoluteFile.resolveSibling("${spec.nameWithoutExtension}_examples")
    }
}
