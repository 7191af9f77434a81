/*
 * Configures an AsyncAPI spec served on a port, with an in-memory broker flag and an optional
 * broker type. Each channel of the spec, loaded in MOCK mode, becomes one data representation;
 * stub data comes from user-configured example dirs followed by the spec's examples directory, and
 * no dictionary files are used.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import java.io.File

data class AsyncApiConfig(
    override val specFile: File,
    override val port: Int,
    val inMemoryBroker: Boolean = true,
    val brokerType: String? = null
) : ApiConfig {
    val isInMemoryBroker: Boolean get() = inMemoryBroker

    override fun getDataRepresentations(): List<DataRepresentation> =
        AsyncSpecificationAPI.from(specFile, ExecutionMode.MOCK).getChannels().map { channel ->
            DataRepresentation.AsyncApiDataRepresentation(
                operation = channel.operationId?.takeIf { it.isNotBlank() } ?: channel.channelAddress,
                channel = channel.channelAddress,
                action = channel.action.value,
            )
        }

    override fun getPortText(): String =
        port.takeUnless { it == 0 }?.toString().orEmpty()

    override fun getStubDataDirs(userProvidedConfig: RalraroConfig): List<File> {
        return userProvidedConfig.getStubExampleDirs(specFile).map { File(it) } + NetworkFileUtils.examplesDirectoryOf(specFile)
    }

    override fun getStubDictionaryFiles(userProvidedConfig: RalraroConfig): List<File> {
        return emptyList()
    }
}
