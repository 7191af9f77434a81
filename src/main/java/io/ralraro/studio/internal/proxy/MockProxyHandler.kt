/*
 * Builds an HTTP stub from the mock specifications in the proxy configuration, and lets a proxy
 * hand requests to it. The factory loads every specification and throws if any file fails. It
 * starts the stub on a free port other than the proxy's, and collects the distinct path-and-method
 * operations from the loaded scenarios. For each request, onRequest checks those operations first
 * and sends only matching requests to the stub's client. Closing the handler closes the stub.
 */
package io.ralraro.studio.internal.proxy

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.proxy.ProxyOperation
import io.ralraro.proxy.ProxyRequestHandler
import io.ralraro.stub.API
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.studio.internal.core.studio.spec.isPortFree
import java.io.Closeable
import java.io.File
import kotlin.time.Duration.Companion.milliseconds

class MockProxyHandler private constructor(
    private val httpStub: HttpStub,
    private val features: List<Feature>,
    private val operations: List<ProxyOperation>,
) : ProxyRequestHandler,
    Closeable {
    /**
     * A null return means no mocked operation matched, so the request is left to the proxy. A
     * match is executed against the stub, and its response is returned as is.
     */
    override fun onRequest(request: HttpRequest): HttpResponse? {
        if (!matchesRequest(request)) {
            return null
        }

        return httpStub.client.execute(request)
    }

    override fun close() = httpStub.close()

    fun logStartup() {
        logger.boundary()
        logger.log("Proxy Mock Server Started")
        logger.log("-----------------------")
        // Features are counted by distinct path, so features that share a path count once.
        logger.log("Specifications loaded : ${features.distinctBy { it.path }.size}")
        logger.log("Total Mocked operations : ${operations.size}")
        logger.debug("Mocked operations:")

        operations.forEach { logger.withIndentation(4) { logOperation(it) } }
    }

    private fun matchesRequest(request: HttpRequest): Boolean = operations.any { it.matches(request) }

    private fun logOperation(operation: ProxyOperation) {
        logger.debug("- ${operation.pathPattern.toOpenApiPath()} ${operation.method}")
    }

    companion object Factory {
        /**
         * Returns null when there is no proxy config or no mock specification files, so the proxy
         * runs without mocks. A load failure throws instead.
         */
        fun create(config: RalraroConfig): MockProxyHandler? {
            val proxyConfig = config.proxyConfig ?: return null
            val specificationFiles = proxyConfig.mockSpecifications().takeIf { it.isNotEmpty() } ?: return null
            // The proxy's configured port is excluded, so the stub never picks it even if it is
            // free at this moment.
            val port = findFreePort(excluded = setOf(proxyConfig.getPortOrDefault()))

            val results = loadStubs(config, specificationFiles)
            val features = results.map { it.feature }
            val httpExpectations = contractInfoToHttpExpectations(results.map { it.feature to it.scenarioStubs })
            val configSource = RalraroConfigSource.fromConfigObject(config)

            val stub =
                HttpStub(
                    features = features,
                    httpExpectations = httpExpectations,
                    host = "0.0.0.0",
                    port = port,
                    strictMode = true,
                    ralraroConfig = configSource,
                    timeoutMillis = 250.milliseconds.inWholeMilliseconds,
                    gracefulRestartTimeoutInMs = 500.milliseconds.inWholeMilliseconds,
                )

            val operations = features.collectOperations()
            return MockProxyHandler(httpStub = stub, features = features, operations = operations)
        }

        /**
         * Scans upward from 1024 and takes the first port that is not excluded and that isPortFree
         * accepts. For example, with {1024} excluded and 1025 free, the result is 1025.
         */
        private fun findFreePort(excluded: Set<Int>): Int =
            (1024..65535).firstOrNull { it !in excluded && isPortFree(it) }
                ?: error("No free port available excluding $excluded")

        /**
         * Each file becomes a ContractPathData with its parent directory, its canonical path and
         * its path as given. Any failure aborts the whole load: failures are tagged with their
         * stub file, combined and thrown, so the returned list holds only successes.
         */
        private fun loadStubs(config: RalraroConfig, files: List<File>): List<FeatureStubsResult.Success> {
            val contractPaths =
                files.map {
                    ContractPathData(
                        baseDir = it.parent,
                        path = it.canonicalPath,
                        provides = it.path,
                    )
                }
            val results =
                API.loadContractStubsFromFilesAsResults(
                    contractPaths,
                    workingDirectory = emptyList(),
                    ralraroConfig = config,
                    isHttp = true,
                )

            val failure =
                results.filterIsInstance<FeatureStubsResult.Failure>().map {
                    Result.Failure(it.errorMessage).breadCrumb(it.stubFile)
                }

            if (failure.isNotEmpty())
                Result
                    .Failure
                    .fromFailures(failure)
                    .throwOnFailure()

            return results.filterIsInstance<FeatureStubsResult.Success>()
        }

        /**
         * Scenarios without a path pattern or a method are skipped. Duplicates are dropped using
         * ProxyOperation equality, so an operation declared in several scenarios is matched and
         * logged once.
         */
        private fun List<Feature>.collectOperations(): List<ProxyOperation> =
            flatMap { feature ->
                feature.scenarios.mapNotNull { scenario ->
                    val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return@mapNotNull null
                    val method = scenario.httpRequestPattern.method ?: return@mapNotNull null
                    ProxyOperation(
                        pathPattern = pathPattern,
                        method = method,
                        resolver = scenario.resolver,
                    )
                }
            }.distinct()
    }
}
