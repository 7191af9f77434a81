/*
 * Serializable record of a spec file's name and canonical path, its first example directory's name
 * and path, and whether the spec file exists.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class ProxyGenerated(
    val specName: String,
    val specPath: String,
    val examplesName: String,
    val examplesPath: String,
    val generated: Boolean
) {
    /**
     * Looks up the file's first example directory through ExampleModule, then delegates to the
     * private constructor.
     */
    constructor(
        file: File,
        ralraroConfig: RalraroConfig
    ) : this(file, ExampleModule(ralraroConfig).getFirstExampleDir(file))

    /**
     * generated mirrors file.exists(); canonicalPath can throw IOException.
     */
    private constructor(
        file: File,
        examplesDir: File
    ) : this(file.name, file.canonicalPath, examplesDir.name, examplesDir.canonicalPath, file.exists())
}
