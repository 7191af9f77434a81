/*
 * Wraps an OpenApiConfig for SOAP specs. Spec file, port, stub directories and dictionaries come
 * straight from the delegate. Data representations are built only from scenarios that resolve to a
 * SOAP operation.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import java.io.File

data class SoapApiConfig(
    val delegate: OpenApiConfig
) : ApiConfig {
    override fun getDataRepresentations(): List<DataRepresentation> {
        val feature = parseContractFileToFeature(specFile, lenientMode = true)
        return feature.scenarios.mapNotNull { scenario ->
            val soapOperation = SoapOperationDTO.from(scenario) ?: return@mapNotNull null
            DataRepresentation.SoapApiDataRepresentation(soapOperation.port, soapOperation.soapAction)
        }
    }

    override val specFile: File
        get() = delegate.specFile

    override val port: Int
        get() = delegate.port

    override fun getStubDataDirs(userProvidedConfig: RalraroConfig): List<File> {
        return delegate.getStubDataDirs(userProvidedConfig)
    }

    override fun getStubDictionaryFiles(userProvidedConfig: RalraroConfig): List<File> {
        return delegate.getStubDictionaryFiles(userProvidedConfig)
    }
}
