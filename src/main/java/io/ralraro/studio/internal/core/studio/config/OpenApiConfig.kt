/*
 * Handles an OpenAPI spec file. Stub data directories and dictionary files join user configuration
 * with locations derived from the spec file. Data representations come from a lenient parse of the
 * spec, one per scenario. loadStubs reads the spec with its user-configured example directories
 * and with implicit stubs turned on.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.stub.loadContractStubsFromFilesAsResults
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import java.io.File

data class OpenApiConfig(
    override val specFile: File,
    override val port: Int
): ApiConfig {
    override fun getStubDataDirs(userProvidedConfig: RalraroConfig): List<File> {
        val examplesDir = NetworkFileUtils.examplesDirectoryOf(specFile)
        val userConfiguredDirs = userProvidedConfig.getStubExampleDirs(specFile).map { File(it) }
        // User-configured directories come first, followed by the examples directory derived from
        // the spec file.
        return userConfiguredDirs + examplesDir
    }

    override fun getStubDictionaryFiles(userProvidedConfig: RalraroConfig): List<File> {
        val derivedDictionary = NetworkFileUtils.findDictionaryFile(specFile)
        val userProvidedDictionary = userProvidedConfig.getStubDictionary(specFile)?.let(::File)
        // Nulls are dropped, so the list holds zero to two files, with the user's dictionary ahead
        // of the derived one.
        return listOfNotNull(userProvidedDictionary, derivedDictionary)
    }

    override fun getDataRepresentations(): List<DataRepresentation> {
        // The spec is parsed on every call, and the result keeps the order and count of the
        // feature's scenarios.
        val feature = parseContractFileToFeature(specFile, lenientMode = true)
        return feature.scenarios.map { scenario ->
            DataRepresentation.from(
                path = scenario.path,
                method = scenario.method,
                status = scenario.status,
                requestContentType = scenario.requestContentType,
                responseContentType = scenario.responseContentType
            )
        }
    }

    fun loadStubs(userProvidedConfig: RalraroConfig): List<FeatureStubsResult> {
        val stubExampleDirs = userProvidedConfig.getStubExampleDirs(specFile)
        // canonicalPath resolves the spec path and can throw IOException; only user-configured
        // example directories go into the contract path data.
        val specPath = specFile.canonicalPath
        return loadContractStubsFromFilesAsResults(
            contractPathDataList = listOf(
                ContractPathData(
                    baseUrl = "",
                    path = specPath,
                    lenientMode = true,
                    exampleDirs = stubExampleDirs
                )
            ),
            emptyList(),
            userProvidedConfig,
            withImplicitStubs = true
        )
    }
}
