/*
 * Runs an async API mock for one config in one of two ways: by starting an in-memory broker on the
 * configured port, or by building a mock from the spec file and starting it. createServer returns
 * an already running mock, and closeServer stops it. The logDir field links construction to
 * afterStop: it is created only when the broker is in-memory and deleted once the server stops.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.j.b
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.mock.AsyncMock
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.mock.KafkaPropertiesLoader.getKafkaProperties
import io.ralraro.studio.internal.core.studio.config.AsyncApiConfig
import io.ralraro.studio.internal.core.studio.mock.listener.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.mock.listener.AsyncMockRelay
import java.io.File
import java.nio.file.Files

class AsyncMockServer(
    name: String,
    config: AsyncApiConfig,
    listener: AsyncMockRelay,
    coverageListener: ApiCoverageListener,
    eventPublisher: EventPublisher,
    fileStore: FileStore,
    fileWatcher: SessionFileWatcher,
    channelKey: String,
    configPath: String,
) : AbstractMockServer<AsyncMock, AsyncApiConfig, AsyncMockRelay>(
    name,
    config,
    listener,
    channelKey,
    eventPublisher,
    coverageListener,
    fileStore,
    fileWatcher,
    configPath = configPath,
) {
    /**
     * Lowercased broker type from the config. When it is null, createServer falls back to the
     * Kafka protocol.
     */
    private val protocol = config.brokerType?.lowercase()
    /**
     * Created at construction, one temp directory per server instance with the server name in its
     * prefix. It stays null when no in-memory broker is used.
     */
    private val logDir: File? =
        if (config.isInMemoryBroker) Files.createTempDirectory("async-mock-logs-$name").toFile() else null

    override fun createServer(): AsyncMock {
        if (config.isInMemoryBroker) {
            val brokerProtocol = protocol ?: AsyncProtocol.KAFKA_PROTOCOL.value
            // Set only while the in-memory broker starts
            System.setProperty("HOST_CONNECTION_STRING", "localhost:${config.port}")
            // The spec file is passed both as a file and as its path. The Kafka properties come
            // from the KAFKA_PROPERTIES flag and can be empty.
            return AsyncMock.startInMemoryBroker(
                "localhost",
                config.port,
                listOf(SpecExecutionInfo(config.specFile, null, config.specFile.path)),
                getKafkaProperties(),
                listOf(listener),
                brokerProtocol,
                logDir?.canonicalPath ?: "./$brokerProtocol-logs",
                getRalraroConfig()
            ).also { System.clearProperty("HOST_CONNECTION_STRING") }
        }

        // Each spec entry is converted before AsyncMock.create, and the result is started inside
        // also, so the caller gets a running mock.
        return AsyncMock.create(
            listOf(SpecExecutionInfo(config.specFile, null, config.specFile.path))
                .map { b.a.a(it, ExecutionMode.MOCK).ad() },
            ExecutionMode.MOCK,
            getRalraroConfig(),
            listOf(listener)
        ).also { it.start() }
    }

    override fun closeServer(server: AsyncMock) {
        server.stop()
    }

    override fun afterStop() {
        // Does nothing when logDir is null, which happens when no in-memory broker was set up.
        logDir?.deleteRecursively()
    }

    override fun getBaseUrl(): String {
        return if (config.isInMemoryBroker && (config.port != 0)) "http://0.0.0.0:${config.port}" else ""
    }
}
