/*
 * Produces altered copies of a version 3 config: it puts a proxy at the head of the proxy list,
 * places a provided spec into the system under test, places a consumed spec into a mock
 * dependency, and writes the result back to the config file. Each `with…` method returns a new
 * instance built by data-class `copy`, so the receiver is left as it was and `save` must be called
 * on the returned value. Referenced services, run options and settings are resolved through
 * `resolver` before they are changed, and each changed part is stored back inline as
 * `RefOrValue.Value`. Definition placement and spec ids come from `definitionResolver`, and
 * run-option edits come from `RunOptionsApplier`.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.ProxyConfig
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.Components
import io.ralraro.core.config.v3.Proxy
import io.ralraro.core.config.v3.ProxyConfigV3
import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.config.v3.resolveElseThrowWithType
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.config.v3.components.services.CommonServiceConfig
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.MockServiceConfig
import io.ralraro.core.config.v3.components.services.TestServiceConfig
import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.ConfigTemplateIndex
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import java.io.File
import kotlin.reflect.jvm.jvmName

data class ConfigV3Modifier(
    private val config: RalraroConfigV3,
    override val configFile: File,
    override val configSubstitution: ConfigTemplateIndex = ConfigTemplateIndex.empty(),
): ConfigLoader() {
    override val version: RalraroConfigVersion = config.version
    /**
     * The property initializers run again in every `copy`, so each returned instance gets a
     * resolver and definition resolver built from its own config. A config without components
     * resolves against an empty `Components()`.
     */
    private val resolver = RalraroConfigV3Resolver(config.components ?: Components(), configFile.toPath())
    private val definitionResolver = SpecDefinitionResolver(resolver, configFile)

    fun withProxyV3(proxyConfig: ProxyConfig): ConfigV3Modifier {
        val proxy = Proxy(proxyConfig.toProxyConfigV3())
        val currentProxies = config.proxies.orEmpty()
        // The new proxy goes first and any existing entries equal to it are dropped, so it appears
        // only once. For example, `[A, B]` plus `B` gives `[B, A]`.
        val newProxies = listOf(proxy).plus(currentProxies.filter { it != proxy })
        return copy(config = config.copy(proxies = newProxies))
    }

    override fun withProxy(proxyConfig: ProxyConfig): ConfigLoader {
        return withProxyV3(proxyConfig)
    }

    override fun withProvidedSpec(spec: ProvidedSpec): ConfigLoader {
        val specToBePlaced = File(spec.specification)
        val sut = config.systemUnderTest
            ?: return copy(config = config.copy(systemUnderTest = buildTestServiceConfig(specToBePlaced, spec)))

        // The service may be a reference, so it is resolved into a `CommonServiceConfig` with test
        // run options and test settings. The string names that type for the resolver.
        val rawTest = sut.service.resolveElseThrowWithType(
            resolver,
            yamlMapper.typeFactory.constructParametricType(CommonServiceConfig::class.java, TestRunOptions::class.java, TestSettings::class.java),
            "CommonServiceConfig<${TestRunOptions::class.simpleName}, ${TestSettings::class.simpleName}>"
        )
        // The result carries both the updated definitions list and the spec id that the run-option
        // mutators need.
        val resolvedDefinition = definitionResolver.resolveDefinitionEntry(rawTest.definitions, specToBePlaced)
        val resolvedTestRunOptions = rawTest.runOptions?.resolveElseThrowWithType(
            resolver,
            yamlMapper.typeFactory.constructType(TestRunOptions::class.java),
            TestRunOptions::class.simpleName ?: TestRunOptions::class.jvmName
        )
        // When the service has no run options, the mutators get null and may return null.
        val mutatedTestRunOptions = RunOptionsApplier.applyTestMutators(specToBePlaced, resolvedTestRunOptions, spec, resolvedDefinition.specId)
        val resolvedTestSettings = rawTest.settings?.resolveElseThrowWithType(
            resolver,
            yamlMapper.typeFactory.constructType(TestSettings::class.java),
            TestSettings::class.simpleName ?: TestSettings::class.jvmName
        ) ?: TestSettings()
        // `resiliencyTests` is always replaced by the spec's value, even when that value is null.
        val mutatedTestSettings = resolvedTestSettings.copy(resiliencyTests = spec.resiliencyTests)
        // Definitions, run options and settings are written inline, so references they held are
        // replaced by resolved values. Run options stay absent when the mutators return null.
        val mutatedTest = rawTest.copy(
            definitions = resolvedDefinition.definitions,
            runOptions = mutatedTestRunOptions?.let { RefOrValue.Value(it) },
            settings = RefOrValue.Value(mutatedTestSettings)
        )

        return copy(config =
            config.copy(systemUnderTest = sut.copy(service = RefOrValue.Value(mutatedTest)))
        )
    }

    override fun withConsumedSpec(spec: ConsumedSpec): ConfigLoader {
        val specToBeImported = File(spec.specification)
        val dependencies = config.dependencies
            ?: return copy(config = config.copy(dependencies = buildMockServiceConfig(specToBeImported, spec)))

        val resolvedServices = dependencies.services.map {
            it.service.resolveElseThrowWithType(
                resolver,
                yamlMapper.typeFactory.constructParametricType(CommonServiceConfig::class.java, MockRunOptions::class.java, MockSettings::class.java),
                "CommonServiceConfig<${MockRunOptions::class.simpleName}, ${MockSettings::class.simpleName}>"
            )
        }
        // Definitions from every service are collected here and passed into cases 2 and 3, so
        // resolution can take all existing definitions into account.
        val allDefinitions = resolvedServices.flatMap { it.definitions }

        // 1) Spec already in a service's definitions -> update that service's run options
        indexOfDefinitionMatch(resolvedServices, specToBeImported).takeIf { it >= 0 }?.let { serviceIndex ->
            val existingSpec = definitionResolver.findMatchingSpec(resolvedServices[serviceIndex].definitions, specToBeImported)
            // Only the run options of the matched service change. The spec id is null when no
            // matching spec was found.
            return copy(config = config.copy(
                dependencies = dependencies.copy(
                    services = updateMockServiceOptions(dependencies.services, serviceIndex, specToBeImported, spec, existingSpec?.specificationId)
                )
            ))
        }

        // 2) A service has a definition that can hold the spec -> add the spec to that service's definitions
        indexOfContainingDefinition(resolvedServices, specToBeImported).takeIf { it >= 0 }?.let { serviceIndex ->
            val service = resolvedServices[serviceIndex]
            val resolvedSpec = definitionResolver.resolveDefinitionEntry(service.definitions, specToBeImported, allDefinitions)
            // `resolvedServices` maps `dependencies.services` in the same order, so `serviceIndex`
            // points at the same entry in both lists.
            val mutatedService = replaceAt(dependencies.services, serviceIndex) {
                it.copy(service = RefOrValue.Value(
                    service.copy(definitions = resolvedSpec.definitions)
                ))
            }
            // The service now holds a `Value`, and `updateMockServiceOptions` resolves it again
            // before applying the mock mutators.
            return copy(config = config.copy(dependencies = dependencies.copy(services = updateMockServiceOptions(mutatedService, serviceIndex, specToBeImported, spec, resolvedSpec.specId))))
        }

        // 3) Otherwise -> append a new service with the spec and update its run options
        val newDefinition = definitionResolver.resolveDefinitionEntry(emptyList(), specToBeImported, allDefinitions)
        // The new service starts with default `MockRunOptions()` and no settings, so the mutators
        // always receive non-null run options here.
        val newService = CommonServiceConfig(definitions = newDefinition.definitions, runOptions = RefOrValue.Value(MockRunOptions()), settings = null)
        // The service is appended at the end, which is why `newServices.lastIndex` names it below.
        val newServices = dependencies.services.plus(MockServiceConfig.Value(RefOrValue.Value(newService)))
        return copy( config =
            config.copy(dependencies = dependencies.copy(services = updateMockServiceOptions(newServices, newServices.lastIndex, specToBeImported, spec, newDefinition.specId)))
        )
    }

    // Writes the serialised config back to the config file.
    override fun save() {
        // The whole file is overwritten with the serialised config.
        configFile.writeText(config.serializeV3())
    }

    private fun ProxyConfig.toProxyConfigV3(): ProxyConfigV3 {
        val baseUrl = this.baseUrl ?: this.port?.let { port -> "http://${this.host ?: "0.0.0.0"}:$port" }
        return ProxyConfigV3(targetURL = this.targetUrl, baseURL = baseUrl, timeoutInMilliseconds = this.timeoutInMilliseconds, adapters = this.adapters?.let { RefOrValue.Value(it) }, consumes = this.consumes, https = this.https?.let { RefOrValue.Value(it) }, outputDirectory = this.outputDirectory)
    }

    private fun buildTestServiceConfig(specToBePlaced: File, spec: ProvidedSpec): TestServiceConfig {
        val (specId, definition) = definitionResolver.createDefinitionFor(specToBePlaced)
        // The new service holds a single definition, run options only if the mutators produce any,
        // and settings carrying the spec's resiliency tests.
        val config = CommonServiceConfig(definitions = listOf(Definition(definition)), runOptions = buildTestRunOptions(specToBePlaced, spec, specId)?.let { RefOrValue.Value(it) }, settings = TestSettings(resiliencyTests = spec.resiliencyTests).let { RefOrValue.Value(it) })
        return TestServiceConfig(RefOrValue.Value(config))
    }

    private fun buildTestRunOptions(specToBePlaced: File, spec: ProvidedSpec, specId: String): TestRunOptions? {
        return RunOptionsApplier.applyTestMutators(specToBePlaced, null, spec, specId)
    }

    private fun buildMockRunOptions(specToBeImported: File, spec: ConsumedSpec, specId: String): MockRunOptions? {
        return RunOptionsApplier.applyMockMutators(specToBeImported, null, spec, specId)
    }

    private fun buildMockServiceConfig(specToBeImported: File, spec: ConsumedSpec): MockServiceConfig {
        val (specId, definition) = definitionResolver.createDefinitionFor(specToBeImported)
        // Unlike the test service, no settings are passed here.
        val newService = CommonServiceConfig(definitions = listOf(Definition(definition)), runOptions = buildMockRunOptions(specToBeImported, spec, specId)?.let { RefOrValue.Value(it) })
        return MockServiceConfig(services = listOf(MockServiceConfig.Value(RefOrValue.Value(newService))))
    }

    /**
     * Returns a new list. An index outside the list matches no item, so the list comes back with
     * every item unchanged.
     */
    private fun <T> replaceAt(list: List<T>, index: Int, transform: (T) -> T): List<T> {
        return list.mapIndexed { i, item -> if (i == index) transform(item) else item }
    }

    /**
     * Returns the first service whose definitions already match the spec, or -1 if none does.
     */
    private fun indexOfDefinitionMatch(services: List<CommonServiceConfig<MockRunOptions, MockSettings>>, specToBeImported: File): Int {
        return services.indexOfFirst { definitionResolver.findMatchingSpec(it.definitions, specToBeImported) != null }
    }

    /**
     * Returns the first service with a definition that can hold the spec, or -1 if none has one.
     * This check is only reached when no service matched in case 1.
     */
    private fun indexOfContainingDefinition(services: List<CommonServiceConfig<MockRunOptions, MockSettings>>, specToBeImported: File): Int {
        return services.indexOfFirst { definitionResolver.findContainingDefinition(it.definitions, specToBeImported) != null }
    }

    private fun updateMockServiceOptions(
        services: List<MockServiceConfig.Value>,
        serviceIndex: Int,
        specToBeImported: File,
        spec: ConsumedSpec,
        specId: String?,
    ): List<MockServiceConfig.Value> {
        // Only the entry at `serviceIndex` is resolved and rebuilt. Every other entry, including
        // its references, is kept as it was.
        return services.mapIndexed { index, value ->
            if (index != serviceIndex) return@mapIndexed value
            val serviceConfig = value.service.resolveElseThrowWithType(
                resolver,
                yamlMapper.typeFactory.constructParametricType(CommonServiceConfig::class.java, MockRunOptions::class.java, MockSettings::class.java),
                "CommonServiceConfig<${MockRunOptions::class.simpleName}, ${MockSettings::class.simpleName}>"
            )
            val resolvedMockRunOptions = serviceConfig.runOptions?.resolveElseThrowWithType(
                resolver,
                yamlMapper.typeFactory.constructType(MockRunOptions::class.java),
                MockRunOptions::class.simpleName ?: MockRunOptions::class.jvmName
            )
            val mutatedMockRunOptions = RunOptionsApplier.applyMockMutators(specToBeImported, resolvedMockRunOptions, spec, specId)
            // A null result from the mutators removes the service's run options.
            val mutatedServiceConfig = serviceConfig.copy(runOptions = mutatedMockRunOptions?.let { RefOrValue.Value(it) })
            value.copy(service =
                RefOrValue.Value(mutatedServiceConfig)
            )
        }
    }
}
