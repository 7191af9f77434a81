/*
 * Configures an Arazzo workflow spec served on a port, plus named server URLs. Data
 * representations list every step of every workflow parsed from the spec file, the port text is
 * derived from the server URLs, and the stub dictionary is a JSON file beside the spec.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File
import java.net.URI

data class ArazzoApiConfig(
    override val specFile: File,
    override val port: Int,
    val servers: Map<String, String>
) : ApiConfig {
    override fun getDataRepresentations(): List<DataRepresentation> =
        parseArazzoFromFile(specFile).flatMap { (workflowName, steps) ->
            steps.map { step ->
                DataRepresentation.ArazzoApiDataRepresentation(
                    workflow = workflowName,
                    step = step.stepId
                )
            }
        }

    // Ports of all server URLs that specify one, comma separated
    override fun getPortText(): String =
        servers.values.map { URI(it).port }.filter { it != -1 }.joinToString(",")

    override fun getStubDataDirs(userProvidedConfig: RalraroConfig): List<File> {
        return emptyList()
    }

    override fun getStubDictionaryFiles(userProvidedConfig: RalraroConfig): List<File> {
        // For spec flows/order.arazzo.yaml this is flows/order.arazzo_input.json, since
        // nameWithoutExtension drops only the last extension.
        return listOf(specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json"))
    }
}
