// Stands in for the maker's stub library: the HTTP mocks a ralraro.yaml asks for (its mocked
// OpenAPI specs, one stub server per host and port) started together for a `run`.
package io.ralraro.stub

import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import java.io.Closeable

class ContractStub(private val stubs: List<HttpStub>) : Closeable {
    override fun close() = stubs.forEach { it.close() }
}

fun createStub(timeoutMillis: Long = 0, givenConfigFileName: String): ContractStub {
    val config = loadRalraroConfig(givenConfigFileName)
    val entries = config.specificationSources.flatMap { it.mock }.filter { it.specFile.extension.lowercase() in OPENAPI_FILE_EXTENSIONS }
    val stubs = mutableListOf<HttpStub>()
    try {
        entries.groupBy { (it.host ?: "0.0.0.0") to (it.port ?: 9000) }.forEach { (address, group) ->
            val results = loadContractStubsFromFilesAsResults(
                group.map { ContractPathData(path = it.specFile.path, exampleDirs = it.examples.orEmpty()) }, emptyList(), config, withImplicitStubs = true
            )
            val failures = results.filterIsInstance<FeatureStubsResult.Failure>()
            if (failures.isNotEmpty()) throw ContractException(failures.joinToString("\n\n") { "${it.stubFile}: ${it.errorMessage}" })
            val loaded = results.filterIsInstance<FeatureStubsResult.Success>()
            stubs += HttpStub(loaded.map { it.feature }, contractInfoToHttpExpectations(loaded.map { it.feature to it.scenarioStubs }),
                host = address.first, port = address.second, ralraroConfig = RalraroConfigSource.fromConfigObject(config), timeoutMillis = timeoutMillis)
                .also { it.printStartupMessage() }
        }
    } catch (e: Throwable) {
        stubs.forEach { it.close() }
        throw e
    }
    return ContractStub(stubs)
}
