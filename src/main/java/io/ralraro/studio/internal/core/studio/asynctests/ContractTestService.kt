/*
 * Runs contract tests for OpenAPI and SOAP specs through the JUnit Platform launcher, and keeps
 * per-operation test data in a file store under a run key plus a sub-key serialized from a data
 * representation. runTest opens a record session and builds a report listener for the spec type.
 * It then clears stored data for the selected requests, stages the settings on RalraroJUnitSupport
 * and launches. During the run, listeners call back into publish, which appends the recorded
 * exchanges as test data. The loading methods parse spec files into endpoint or operation DTOs,
 * and buildEndpoints flags the endpoints that the active filter leaves out.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.coverage.PrerequisiteErrorProvider
import io.ralraro.studio.internal.core.studio.coverage.SoapEventPublisher
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.EndpointDTO
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.spec.SpecType
import io.ralraro.test.RalraroJUnitSupport
import io.ralraro.test.reports.TestReportListener
import java.io.Closeable
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.Launcher
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.launcher.listeners.TestExecutionSummary

/**
 * The stopped matcher is handed, together with the run key, to a TaskStopListener registered on
 * each launch.
 */
class ContractTestService(
    private val eventPublisher: EventPublisher,
    private val testDataStore: FileStore,
    private val sessionId: String,
    private val configPath: String,
    private val workDir: String,
    private val stopped: KeyMatcher,
) : TestDataSink, Closeable {

    fun runTest(
        specType: SpecType,
        key: String,
        request: TestRequest,
        persistEvents: Boolean = false,
    ): Boolean {
        // The collector lives only for this call and is closed when the block returns or throws,
        // so publish callbacks that use it belong inside the run.
        return SessionRunner.useSession { recordCollector ->
            runTestWithListener(request, specType, key, service = this, persistEvents, recordCollector)
        }
    }

    fun loadTestData(key: String, representation: DataRepresentation): List<TestData>? {
        // This is the same sub-key that publish appends to, so loading after a run reads what that
        // run recorded.
        val testDataKey = representation.serializeToKey()
        return testDataStore.readEntry(key, testDataKey, ::readTestDataFile)
    }

    fun loadMatchingTests(
        key: String,
        representation: DataRepresentation.OpenApiDataRepresentation,
    ): List<Pair<String, List<TestData>>> {
        // Scans every sub-key stored under the key and keeps those whose path and method match.
        // Entries that read back as null are dropped.
        return testDataStore.listKeys(key).mapNotNull { subKey ->
            if (!representation.matchesPathAndMethod(subKey)) return@mapNotNull null
            testDataStore.readEntry(key, subKey, ::readTestDataFile)?.let { subKey to it }
        }
    }

    fun saveTestData(key: String, entries: List<Pair<String, List<TestData>>>) {
        // Each list replaces its sub-key's entry as a whole, and an empty entries list writes
        // nothing.
        entries.forEach { (subKey, list) ->
            testDataStore.writeEntry(key, subKey, list, ::serializeTestDataList)
        }
    }

    fun loadOpenApiSpec(
        file: File,
        config: RalraroConfig,
        representations: List<DataRepresentation.OpenApiDataRepresentation>,
        testMode: String?
    ): SpecMetadata<EndpointDTO> {
        // Each representation becomes an exclude filter, and they are joined with " && ", so two
        // representations give "A && B". With none, the result is an empty string.
        val adHocFilters = representations.map(::TestDataRequest).joinToString(" && ", transform = TestDataRequest::toExcludeFilter)
        // A filter applies only when testMode is "test". The ad hoc filter wins when non-blank,
        // then config.testFilter, then an empty string. Any other mode, including null, passes an
        // empty string.
        val ralraroConfigFilters = if (testMode  == "test") listOf(adHocFilters, config.testFilter)
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty() else ""
        val path = file.canonicalPath
        val spec = OpenApiSpecification.fromFile(path, true)
        val feature = spec.toFeature()
        val operations = buildEndpoints(feature, ScenarioMetadataFilter.from(ralraroConfigFilters))
        // Takes the first server URL, skipping a bare "/" entry with no description. The result is
        // empty when no server remains.
        val baseUrl = spec.parsedOpenApi.servers.orEmpty()
            .filterNot { server -> server.url == "/" && server.description == null }
            .firstOrNull()?.url.orEmpty()
        return SpecMetadata(operations, baseUrl)
    }

    fun listOperations(file: File): List<OperationDTO> {
        // Scenarios whose path and method strings concatenate to the same value collapse into one
        // operation, for example responses that differ only by status.
        return parseContractFileToFeature(file, lenientMode = true).scenarios
            .distinctBy { it.path + it.method }
            .map { scenario ->
                OperationDTO(
                    path = convertPathParameterStyle(scenario.path),
                    method = scenario.httpRequestPattern.method ?: "",
                    openApiFile = file,
                    metadata = scenario.operationMetadata
                )
            }
    }

    fun loadSoapOperations(file: File): SpecMetadata<SoapOperationDTO> {
        // Scenarios for which SoapOperationDTO.from returns null are dropped, and SOAP metadata
        // carries no base URL.
        val operations = parseContractFileToFeature(file, lenientMode = true).scenarios.mapNotNull(SoapOperationDTO::from)
        return SpecMetadata(operations, "")
    }

    /**
     * Called by the report listeners during a run. It splits the collector's exchanges into before
     * and after groups, merges them into the test data and appends the result under the
     * representation's sub-key.
     */
    override fun publish(key: String, representation: DataRepresentation, testData: TestData, recordCollector: RecordCollector) {
        val testDataKey = representation.serializeToKey()
        val (beforeExchanges, afterExchanges) = recordCollector.partitionExchanges()
        val updated = ExchangeMapper.toTestData(testData, beforeExchanges, afterExchanges)
        testDataStore.appendEntry(key, testDataKey, updated, ::serializeTestData)
    }

    override fun close() {}

    /**
     * Runs before launching, so that appends from publish start from an empty entry instead of
     * adding to data from earlier runs.
     */
    private fun deleteTestData(key: String, requests: List<TestDataRequest>) {
        requests.forEach { request ->
            val testDataKey = request.toOpenApiIdentifier().serializeToKey()
            testDataStore.removeEntry(key, testDataKey)
        }
    }

    /**
     * The key covers path, method, status and both content types, so scenarios differing in any of
     * these stay distinct.
     */
    private fun scenarioKey(scenario: Scenario): String {
        return DataRepresentation.from(
            scenario.path,
            scenario.method,
            scenario.status,
            scenario.requestContentType,
            scenario.responseContentType
        ).serializeToKey()
    }

    private fun buildEndpoints(feature: Feature, filter: ScenarioMetadataFilter): List<EndpointDTO> {
        // The filter runs once and the surviving keys are hashed. A scenario is excluded when its
        // key is absent, so scenarios with equal keys share one verdict.
        val configFilteredKeys = ScenarioMetadataFilter.filterUsing(feature.scenarios.asSequence(), filter)
            .map { scenarioKey(it) }.toHashSet()
        return feature.scenarios.map { scenario ->
            EndpointDTO(scenario, isExcluded = !configFilteredKeys.contains(scenarioKey(scenario)))
        }
    }

    private fun executeJUnit(
        key: String,
        request: TestRequest,
        reportListener: TestReportListener,
        errorListener: ErrorCollectingListener,
    ): TestExecutionSummary {
        // A fresh launcher is created per run, so listeners from earlier runs are not carried
        // over.
        val launcher: Launcher = LauncherFactory.create()

        val discoveryRequest = LauncherDiscoveryRequestBuilder.request()
            .selectors(selectClass(RalraroJUnitSupport::class.java))
            .build()
        val summaryListener = SummaryGeneratingListener()

        launcher.discover(discoveryRequest)
        launcher.registerTestExecutionListeners(errorListener)
        launcher.registerTestExecutionListeners(summaryListener)
        launcher.registerTestExecutionListeners(TaskStopListener(key, stopped))
        // The request's settings, including the report listener, are put into the shared
        // settingsStaging slot only after the listeners are registered and right before execute.
        RalraroJUnitSupport.settingsStaging.set(request.getSettings(configPath, reportListener, workDir))
        launcher.execute(discoveryRequest)

        return summaryListener.summary
    }

    private fun runTestWithListener(
        request: TestRequest,
        specType: SpecType,
        key: String,
        service: ContractTestService,
        persistEvents: Boolean,
        recordCollector: RecordCollector,
    ): Boolean {
        val specfile = request.path
        val errorListener = ErrorCollectingListener()
        // Other spec types throw ContractException before any stored data is deleted or any test
        // runs.
        val listener: TestReportListener = when(specType) {
            SpecType.OPENAPI -> TestListenerToSse(
                key, specfile, service.sessionId, service.eventPublisher, errorListener, service, persistEvents, fixtureExecutionCollector = recordCollector
            )

            SpecType.SOAP -> SoapEventPublisher(
                key, specfile, service.sessionId, service.eventPublisher, errorListener, service, persistEvents, recordCollector
            )

            else -> throw ContractException("ContractTestService can only handle openapi and soap specifications")
        }
        logger.debug("Running test with settings: ${request.description()}")
        // Deleting before executeJUnit keeps the data left after the run to only what this run
        // publishes.
        service.deleteTestData(key, request.selections)
        val summary = executeJUnit(key, request, listener, errorListener)
        // Success needs zero failed tests and no prerequisite error. A run with a setup error but
        // no test failures still returns false.
        val testsSucceeded = summary.testsFailedCount == 0L
        val errorFree = (listener as PrerequisiteErrorProvider).getErrorIfAny() == null
        return testsSucceeded && errorFree
    }

    /**
     * The nullable serializer lets a file holding JSON null read as null instead of throwing.
     */
    private fun readTestDataFile(file: File): List<TestData>? = Json.decodeFromString(
        ListSerializer(TestData.serializer()).nullable, file.readText()
    )
    private fun serializeTestDataList(list: List<TestData>): String = Json.encodeToString(
        ListSerializer(TestData.serializer()), list
    )
    /**
     * Serializes a single entry for appendEntry, unlike the whole-list form used by saveTestData.
     */
    private fun serializeTestData(data: TestData): String = Json.encodeToString(
        TestData.serializer(), data
    )
}
