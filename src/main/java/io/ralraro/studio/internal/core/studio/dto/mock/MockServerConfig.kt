/*
 * Validates a mock server configuration and returns a normalized copy of it. validate first checks
 * that the spec file exists and can be read, then reads its spec type from the file, resolves the
 * broker type, chooses or checks the listening port, and checks any ports in the server URLs. The
 * path, port and server checks return a failed Result at the first problem, while an unsupported
 * broker type is thrown.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import kotlinx.serialization.Serializable
import java.io.File
import java.net.URI

@Serializable
internal data class MockServerConfig(
    val specPath: String,
    val port: Int = 0,
    val servers: Map<String, String>? = null,
    val inMemoryBroker: Boolean = true,
    val brokerType: String? = null
) {
    companion object {
        /**
         * Entries are lowercase because the broker name is lowercased before it is looked up here.
         */
        private val SUPPORTED_IN_MEMORY_BROKERS = setOf("kafka", "jms")
        private const val DEFAULT_BROKER_TYPE = "kafka"
    }

    /**
     * The path is checked before the spec type is read, because the type comes from the file
     * itself. portRange is used only when no port was given.
     */
    fun validate(portRange: String?): Result<MockServerConfig> {
        val validSpecPath = runCatching { this.getValidSpecFilePath().getOrThrow() }.getOrElse { return Result.failure(it) }
        val specType = File(validSpecPath).requireSpecType()
        val resolvedBrokerType = this.resolvedBrokerType(specType)
        // A port of 0 means no port was given, so a free one is picked
        val validPort = runCatching {
            this.getValidFreePort(specType, this.port.takeIf { it != 0 }, portRange).getOrThrow()
        }.getOrElse { return Result.failure(it) }
        val validServers = runCatching { this.validateServers().getOrThrow() }.getOrElse { return Result.failure(it) }
        return Result.success(
            copy(
                specPath = validSpecPath,
                port = validPort,
                servers = validServers,
                brokerType = resolvedBrokerType
            )
        )
    }

    /**
     * The order of the branches matters. An AsyncAPI spec with no in-memory broker gets 0 even
     * when a port was given, and the range check runs before the port is probed, so 70000 fails as
     * invalid without any probe.
     */
    private fun getValidFreePort(specType: SpecType, port: Int?, portRange: String?): Result<Int> = when {
        // AsyncAPI specs without an in-memory broker need no local port
        specType == SpecType.ASYNC_API && inMemoryBroker.not() -> Result.success(0)
        port == null -> Result.success(NetworkFileUtils.findFreePort(portRange))
        port !in 0..<65536 -> Result.failure(IllegalArgumentException("Invalid port number: $port"))
        !NetworkFileUtils.isPortFree(port) -> Result.failure(IllegalArgumentException("Port $port is already in use. Leave the port blank to get a random free port."))
        else -> Result.success(port)
    }

    private fun getValidSpecFilePath(): Result<String> = when {
        !File(specPath).exists() -> Result.failure(IllegalArgumentException("File does not exist: $specPath"))
        !File(specPath).canRead() -> Result.failure(IllegalArgumentException("Cannot read file: $specPath"))
        else -> Result.success(specPath)
    }

    private fun validateServers(): Result<Map<String, String>?> {
        if (this.servers == null) return Result.success(this.servers)
        this.servers.forEach { (_, serverUrl) ->
            // A URL without a port has none to check.
            val port = URI(serverUrl).port.takeIf { it != -1 } ?: return@forEach
            if (port !in 0..<65536) return Result.failure(IllegalArgumentException("Invalid port number: $port"))
            if (!NetworkFileUtils.isPortFree(port)) return Result.failure(IllegalArgumentException("Port $port is already in use"))
        }
        return Result.success(this.servers)
    }

    /**
     * For an AsyncAPI spec with an in-memory broker, "JMS" becomes "jms", null becomes "kafka",
     * and any other name throws. For every other case, brokerType is returned unchanged.
     */
    private fun resolvedBrokerType(specType: SpecType): String? = when {
        specType != SpecType.ASYNC_API || !inMemoryBroker -> brokerType
        else -> (brokerType?.lowercase() ?: DEFAULT_BROKER_TYPE).let { normalized ->
            if (!SUPPORTED_IN_MEMORY_BROKERS.contains(normalized)) {
                throw IllegalArgumentException("Unsupported in-memory broker type: $normalized")
            }
            normalized
        }
    }
}
