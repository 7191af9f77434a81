/*
 * Records proxied HTTP operations into a recordings file and forwards matching requests to a
 * replay mock started from that file. addRecording and removeRecording keep recordedOperations in
 * step with the proxy's recording and with the example stub files in examplesDir. The mock is
 * started on the first successful recording and held in activeMock, where compareAndSet ensures
 * that only one started mock is kept. Stubs whose files are deleted on removal are kept in
 * replayStubs and written back if their operation is added again. close stops the mock and, if
 * operations remain, saves a proxy config that consumes the recordings file.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.ProxyConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.OpenApiPath
import io.ralraro.mock.ScenarioStub
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.ProxyOperation
import io.ralraro.proxy.ProxyRequestHandler
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.config.OpenApiConfig
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.handlers.ProxySettings
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.core.studio.spec.RunMode
import io.ralraro.test.HttpClient
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

class ReplayProxyHandler(
    private val proxy: Proxy,
    private val settings: ProxySettings,
    private val mockManager:MockServerManager,
    private val portRange: String? = null,
    private val workingDirectory: String,
    private val ralraroConfig: RalraroConfig
) : ProxyRequestHandler, Closeable {
    private val exampleModule = ExampleModule(ralraroConfig)
    /**
     * Each entry pairs an operation with its table index; the index is used only to order
     * operations before proxy.record.
     */
    private val recordedOperations = CopyOnWriteArrayList<Pair<ProxyOperation, Int>>()
    /**
     * Holds stubs whose files removeRecording deleted, so archiveMatchingStubs can write them back
     * when the same operation is recorded again.
     */
    private val replayStubs = CopyOnWriteArrayList<ScenarioStub>()
    private val activeMock = AtomicReference<MockStartResult?>(null)
    private val recordingsFile = File(workingDirectory).resolve("proxy_recordings.yaml").canonicalFile
    private val examplesDir: File = exampleModule.getFirstExampleDir(recordingsFile).canonicalFile

    init {
        // Each handler starts from an empty state: a recordings file or examples directory already
        // in the working directory is deleted.
        clearRecordings()
    }

    fun addRecording(request: ProxyDataRequest) {
        val operation = request.toProxyOperation()
        // Duplicates are detected by operation alone, so the same method and path pattern with a
        // different table index is ignored.
        if(recordedOperations.any { isSameOperation(operation, it) }) return

        try {
            // The entry is added before recording so the list passed to recordOperations includes
            // it; on any exception it is removed again and the exception rethrown.
            recordedOperations.add(operation to request.indexInTable)
            archiveMatchingStubs(operation)
            recordOperations(recordedOperations.toList())
            // Does nothing when a mock is already active.
            startReplay()
        } catch (e: Exception) {
            recordedOperations.removeIf { isSameOperation(operation, it) }
            throw e
        }
    }

    fun removeRecording(request: ProxyDataRequest) {
        val operation = request.toProxyOperation()
        // An operation that was never recorded returns here without touching any files.
        if (!recordedOperations.removeIf { isSameOperationPair(operation, it) }) return
        deleteMatchingStubFiles(operation)

        if (recordedOperations.isNotEmpty()) {
            recordOperations(recordedOperations.toList())
            return
        }

        // No operations left: stop the replay mock and discard its recordings
        val mock = activeMock.getAndSet(null) ?: return
        mockManager.stopMock(mock.eventId, true, true)
        clearRecordings()
    }

    override fun onRequest(request: HttpRequest): HttpResponse? {
        val mock = activeMock.get() ?: return null
        // Returns null when no mock is running or no recorded operation matches the request.
        if (!matchesAnyOperation(request)) return null
        // A new client is created for each forwarded request and closed by use.
        return HttpClient(mock.url).use { it.execute(request) }
    }

    override fun close() {
        activeMock.getAndSet(null)?.eventId?.let {
            // The second argument is true only when no operations remain recorded.
            mockManager.stopMock(it, recordedOperations.isEmpty(), true)
        }
        saveRecordings()
    }

    private fun saveRecordings() {
        // With no recordings, the working-directory config is left unchanged.
        if (recordedOperations.isEmpty()) return

        val proxyConfig = ProxyConfig(
            host = settings.host,
            port = settings.port,
            targetUrl = settings.targetBaseURL,
            consumes = listOf(NetworkFileUtils.relativePathFrom(recordingsFile, File(workingDirectory))),
        )

        ConfigLoader.load(File(workingDirectory)).withProxy(proxyConfig).save()
    }

    private fun recordOperations(operations: List<Pair<ProxyOperation, Int>>) {
        // Operations are passed in ascending table index, so pairs with indexes 3 and 1 are
        // recorded as index 1 first, then 3.
        val sortedOperations = operations.sortedWith(IndexComparator()).map { it.first }
        val recordingFileName = recordingsFile.name
        // A false result becomes a ContractException listing every operation, which addRecording's
        // catch uses to roll back the new entry.
        if (!proxy.record(recordingFileName, sortedOperations)) {
            throw ContractException(
                "Failed to mock endpoint(s). None matched existing recordings.\nOperations: ${sortedOperations.joinToString("\n") { it.describe() }}"
            )
        }
    }

    private fun startReplay() {
        // Fast exit; the race between two starts is settled by the compareAndSet below.
        if (activeMock.get() != null) return

        val replayServer = buildReplayServer()
        val startResult = mockManager.startMock(replayServer, RunMode.REPLAY, true).getOrThrow()
        // If another thread set a mock first, this start result is not stored and its mock is
        // stopped.
        if (!activeMock.compareAndSet(null, startResult)) mockManager.stopMock(startResult.eventId, true, true)
    }

    private fun buildReplayServer(): OpenApiConfig {
        // A port is validated against portRange, and a validation failure is thrown.
        val serverConfig = MockServerConfig(
            recordingsFile.canonicalPath
        ).validate(portRange).getOrThrow()
        return OpenApiConfig(recordingsFile, serverConfig.port)
    }

    private fun ProxyDataRequest.toProxyOperation(): ProxyOperation {
        return ProxyOperation(
            pathPattern = OpenApiPath.from(this.originalPath).normalize().toHttpPathPattern(),
            method = this.method
        )
    }

    private fun matchesAnyOperation(request: HttpRequest): Boolean {
        return recordedOperations.any { it.first.matches(request) }
    }

    private fun deleteMatchingStubFiles(operation: ProxyOperation) {
        // Stubs are matched by their request, or their partial request when there is none; matched
        // files are deleted while the stub objects are kept in memory.
        val matchedStubs = loadReplayStubs().filter { operation.matches(it.second.requestElsePartialRequest()) }
        matchedStubs.forEach { it.first.delete() }
        replayStubs.addAll(matchedStubs.map { it.second })
    }

    private fun archiveMatchingStubs(operation: ProxyOperation) {
        val matchedStubs = replayStubs.filter { operation.matches(it.requestElsePartialRequest()) }
        if (matchedStubs.isEmpty()) return
        writeStubsToFiles(matchedStubs)
        replayStubs.removeAll(matchedStubs.toSet())
    }

    /**
     * A missing directory yields an empty list, and a JSON file that fails to parse is logged and
     * skipped.
     */
    private fun loadReplayStubs() =
        (examplesDir.listFiles() ?: emptyArray<File>())
            .filter { it.extension == "json" }
            .mapNotNull { file ->
                runCatching { file to ScenarioStub.readFromFile(file, false) }
                    .onFailure { logger.log(it, "Failed to store example into proxy replay server store") }
                    .getOrNull()
            }

    private fun writeStubsToFiles(stubs: List<ScenarioStub>) {
        examplesDir.mkdirs()
        stubs.forEach { stub ->
            runCatching {
                // The file name comes from nameOrFileName, so a stub with the same name overwrites
                // an existing file.
                examplesDir.resolve("${stub.nameOrFileName}.json")
                    .writeText(stub.toJSON().toStringLiteral())
            }.onFailure {
                logger.log(it, "Failed to write replay example ${stub.nameOrFileName} back to file system")
            }
        }
    }

    /**
     * Deletes both the recordings file and the whole examples directory, including stub files.
     */
    private fun clearRecordings() { recordingsFile.delete(); examplesDir.deleteRecursively() }

    private fun isSameOperation(operation: ProxyOperation, pair: Pair<ProxyOperation, Int>) = pair.first == operation

    private fun isSameOperationPair(operation: ProxyOperation, pair: Pair<ProxyOperation, Int>) = pair.first == operation

    private fun ProxyOperation.describe() = "$method $pathPattern"

    private class IndexComparator : Comparator<Pair<ProxyOperation, Int>> {
        /**
         * Sorts in ascending order of the table index.
         */
        override fun compare(a: Pair<ProxyOperation, Int>, b: Pair<ProxyOperation, Int>) = compareValues(a.second, b.second)
    }
}
