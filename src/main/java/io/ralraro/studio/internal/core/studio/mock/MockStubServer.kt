/*
 * Builds and stops an HTTP stub server from an OpenAPI config by overriding the server hooks of
 * AbstractMockServer. When the server is created, the stubs are loaded from the config, and
 * failures from loading specs and inline examples are gathered. Those failures are published to
 * the event bus on this server's channel as one asynchronous error event. An HttpStub is then
 * started from only the features that loaded, bound to all interfaces on the configured port. The
 * given listener both receives mock events and is the SSE publisher type required by the base
 * class.
 */
package io.ralraro.studio.internal.core.studio.mock

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Feature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.openapi.reporting.ctrf.http.ctrf
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.config.OpenApiConfig
import io.ralraro.studio.internal.core.studio.config.SseEventPublisher
import io.ralraro.studio.internal.core.studio.mock.listener.ApiCoverageListener
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.launch

class MockStubServer<T>(
    name: String,
    config: OpenApiConfig,
    listener: T,
    coverageListener: ApiCoverageListener,
    eventBus: EventPublisher,
    fileStore: FileStore,
    fileWatcher: SessionFileWatcher,
    channelKey: String,
    configPath: String
) : AbstractMockServer<HttpStub, OpenApiConfig, T>(name, config, listener, channelKey, eventBus, coverageListener, fileStore, fileWatcher, configPath = configPath) where T : SseEventPublisher, T : MockEventListener {
    /**
     * Reports the wildcard bind host with the configured port, matching the ANY_HOST bind used
     * when the stub starts.
     */
    override fun getBaseUrl(): String = "http://0.0.0.0:${config.port}"

    override fun createServer(): HttpStub = createStub()

    override fun closeServer(server: HttpStub) = closeStub(server)

    protected fun createStub(): HttpStub {
        val specConfig = getRalraroConfig()
        // A null strict-mode setting falls back to non-strict.
        val stubStrictMode = specConfig.getStubStrictMode(null) ?: false
        val stubs = config.loadStubs(specConfig)
        // Failures are reported before the empty check, so even a load where every feature failed
        // still emits its errors before the exception below.
        reportFailures(collectFailures(stubs))
        val success = stubs.filterIsInstance<FeatureStubsResult.Success>()
        // The server starts only if at least one feature loaded.
        if (success.isEmpty()) throw ContractException("Failed to start mock server, check errors")
        return HttpStub(
            success.map(FeatureStubsResult.Success::feature),
            contractInfoToHttpExpectations(
                success.map { Pair(it.feature, it.scenarioStubs) }
            ),
            host = ANY_HOST,
            port = config.port,
            strictMode = stubStrictMode,
            ralraroConfigSource = RalraroConfigSource.fromConfigFile(configPath),
            initialReconnectDelay = MOCK_INITIAL_RECONNECT_DELAY_MILLIS,
            maxReconnectDelay = MOCK_MAX_RECONNECT_DELAY_MILLIS,
            listeners = listOf(listener)
        ).also {
            // Adds CTRF request handlers whose records come from this stub's own test result
            // records.
            it.requestHandlers.addAll(ctrf { it.ctrfTestResultRecords() })
            it.printStartupMessage()
        }
    }

    protected fun closeStub(stub: HttpStub) = stub.close()

    // Spec load failures plus failures from inline examples, one entry per distinct report.
    private fun collectFailures(stubs: List<FeatureStubsResult>): List<FeatureStubsResult.Failure> {
        val existingLoadFailures = stubs.filterIsInstance<FeatureStubsResult.Failure>()
        // Inline examples of each loaded feature are loaded again here, and identical report
        // strings are collapsed by toSet, so two examples failing the same way give one entry.
        val inlineLoadFailures =
            stubs
                .asSequence()
                .filterIsInstance<FeatureStubsResult.Success>()
                .map(FeatureStubsResult.Success::feature)
                .flatMap(Feature::loadInlineExamplesAsStub)
                .filterIsInstance<HasFailure>()
                .map { it.failure.reportString() }
                .toSet()
                .map { FeatureStubsResult.Failure("", it) }

        return existingLoadFailures + inlineLoadFailures
    }

    private fun reportFailures(failures: List<FeatureStubsResult.Failure>) {
        // Nothing failed, so there is nothing to report
        if (failures.isEmpty()) return
        // Emission runs in a coroutine on scope, so server creation does not wait for it, and the
        // failure list is sent as JSON.
        scope.launch {
            eventBus.emit(
                channelKey,
                StudioEvent("MOCK", EventType.ERROR, ObjectMapper().writeValueAsString(failures))
            )
        }
    }

    companion object {
        /**
         * Both delays are Long millisecond values: 250 for the first reconnect attempt and 500 as
         * the cap.
         */
        private val MOCK_INITIAL_RECONNECT_DELAY_MILLIS = 250.milliseconds.inWholeMilliseconds
        private val MOCK_MAX_RECONNECT_DELAY_MILLIS = 500.milliseconds.inWholeMilliseconds
    }
}
