/*
 * Starts in-memory Kafka brokers for the AsyncAPI stub specs listed in a config file and reports
 * the failures they observe. The Factory reads the spec entries, resolves their paths against a
 * base directory, groups them by port and starts one broker per port. Every broker shares one
 * FailedEventRecorder. close stops the brokers and removes kafka-logs, while failureExitCode and
 * getFailureMessages read what the recorder collected.
 */
package io.ralraro.studio.internal.asyncmock

import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.stubSpecFiles
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.mock.KafkaPropertiesLoader
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

internal class KafkaMockSession private constructor(
    private val mocks: List<AsyncMock>,
    private val recorder: FailedEventRecorder,
) : AutoCloseable {
    companion object Factory {
        fun start(
            configFile: File,
            host: String,
            baseDir: File,
        ): KafkaMockSession {
            val specs = loadConsumedSpecs(configFile, baseDir)
            return startMocks(specs, host)
        }

        /**
         * Each entry takes port 9092 when the config gives no port.
         */
        private fun loadConsumedSpecs(
            configFile: File,
            baseDir: File,
        ): List<ConsumedSpec> =
            stubSpecFiles(configFile.path).map { info ->
                ConsumedSpec(
                    resolvePath(baseDir, info.file.path),
                    info.port ?: 9092,
                    "kafka",
                    true,
                )
            }

        /**
         * Absolute paths are canonicalised as given, and relative ones resolve against baseDir, so
         * "specs/a.yaml" with baseDir /w gives /w/specs/a.yaml; any error falls back to the raw
         * path.
         */
        private fun resolvePath(
            baseDir: File,
            path: String,
        ): String =
            try {
                val file = File(path)
                if (file.isAbsolute) file.canonicalPath else baseDir.resolve(path).canonicalPath
            } catch (e: Exception) {
                path
            }

        private fun startMocks(
            specs: List<ConsumedSpec>,
            host: String,
        ): KafkaMockSession {
            val recorder = FailedEventRecorder()
            // With no specs no broker starts, and the session reports exit code 0.
            if (specs.isEmpty()) return KafkaMockSession(emptyList(), recorder)
            // Brokers already started are stopped again when a later one fails to start.
            val started = mutableListOf<AsyncMock>()
            val mocks = try {
                // One broker per distinct port: specs on 9092, 9092 and 9093 start two brokers,
                // the first serving both 9092 specs.
                specs
                    .groupBy { it.port }
                    .map { (port, portSpecs) ->
                        val realPort = port ?: 9092
                        // Specs that are not AsyncAPI, or whose type cannot be read, are dropped;
                        // a port left with none still gets a broker.
                        val asyncSpecs = portSpecs.map { it.specification }.filter(::isAsyncApi)
                        logger.log("Starting Kafka mock on $host:$realPort for specs: ${asyncSpecs.joinToString()}")
                        val asyncSpecInfos = asyncSpecs.map(::File).map { file -> SpecExecutionInfo(file, null, file.path) }
                        AsyncMock.startInMemoryBroker(
                            host,
                            realPort,
                            asyncSpecInfos,
                            KafkaPropertiesLoader.parseKafkaProperties(),
                            listOf(recorder),
                        ).also(started::add)
                    }
            } catch (e: Exception) {
                // Stop errors are swallowed so that the original start failure is what propagates.
                started.forEach { runCatching { it.stop() } }
                throw e
            }
            return KafkaMockSession(mocks, recorder)
        }

        private fun isAsyncApi(specPath: String): Boolean =
            runCatching { requireSpecType(File(specPath)) == SpecType.ASYNC_API }.getOrDefault(false)
    }

    override fun close() {
        // Blocks the closing thread for two seconds before any broker is stopped; stop failures
        // are ignored so that every mock still gets its stop call.
        Thread.sleep(2000)
        mocks.forEach { runCatching { it.stop() } }
        runCatching {
            // kafka-logs is resolved against the working directory, not baseDir, and a failed
            // delete is ignored.
            if (File("kafka-logs").exists()) File("kafka-logs").deleteRecursively()
        }
    }

    // 1 when any mock reported a failed event, otherwise 0.
    fun failureExitCode(): Int = if (recorder.hasFailures()) 1 else 0

    fun getFailureMessages(): List<String> =
        recorder.getFailedEvents().map { event -> formatFailureMessage(event) }

    private fun formatFailureMessage(event: AsyncMockEvent): String {
        val address = event.channelDto.channelAddress
        val action = event.channelDto.action
        val opId = event.channelDto.operation()
        return buildString {
            append("Kafka mock error on [$address] action=$action")
            if (opId.isNotBlank()) append(" opId=$opId")
            append(": ")
            append(event.details)
            append("\nRequest:\n")
            append(event.request.toStringLiteral())
            // The Response section is added only when a response exists and its literal text is
            // not blank.
            if (event.response?.toStringLiteral()?.isNotBlank() == true) {
                append("\nResponse:\n")
                append(event.response?.toStringLiteral())
            }
        }
    }
}
