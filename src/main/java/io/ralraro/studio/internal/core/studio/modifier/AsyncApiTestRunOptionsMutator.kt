/*
 * Adjusts mock run options for AsyncAPI consumed specs that use an in-memory broker, writing the
 * spec's port and protocol into the AsyncAPI mock config, while test run options for provided
 * specs are never changed. The consumed-spec mutate checks its preconditions and then hands the
 * values to updateAsyncApiConfig. That helper decides where they land: the top-level config when
 * no specId is given, or otherwise the specs entry with that id, which it appends if it is absent.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.async.a.c.c.c.a
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

internal data object AsyncApiTestRunOptionsMutator : RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType = SpecType.ASYNC_API

    /**
     * Always returns null for provided specs.
     */
    override fun mutate(
        options: TestRunOptions,
        spec: ProvidedSpec,
        specId: String?,
    ): TestRunOptions? = null

    override fun mutate(
        options: MockRunOptions,
        spec: ConsumedSpec,
        specId: String?,
    ): MockRunOptions? {
        // A missing port, a missing or blank protocol, or a disabled in-memory broker each yields
        // null instead of a copy.
        val port = spec.port ?: return null
        val protocol = spec.asyncProtocol?.takeIf { it.isNotBlank() } ?: return null
        if (!spec.asyncInMemoryBroker) return null
        return options.copy(
            asyncapi = updateAsyncApiConfig(
                config = options.asyncapi,
                port = port,
                protocol = protocol,
                specId = specId,
            ),
        )
    }

    private fun updateAsyncApiConfig(
        config: AsyncApiMockConfig?,
        port: Int,
        protocol: String,
        specId: String? = null,
    ): AsyncApiMockConfig {
        // A null AsyncApiMockConfig starts from a default instance, so a result is always
        // returned.
        val resolvedConfig = config ?: AsyncApiMockConfig()
        if (specId == null) {
            return resolvedConfig.withConfig(a.a(resolvedConfig.config, port, protocol))
        }

        val specItems = resolvedConfig.specs.orEmpty()
        // Only the first entry with this id is rewritten, and later duplicates keep their old
        // config.
        val index = specItems.indexOfFirst { it.spec.id == specId }
        val updated = if (index >= 0) {
            val item = specItems[index]
            val newConfig = a.a(item.spec.config, port, protocol)
            specItems.toMutableList().apply {
                this[index] = item.copy(spec = item.spec.withConfig(newConfig))
            }
        } else {
            // When no entry has the id, a new one is appended whose config is built from an empty
            // map.
            specItems + RunOptionsSpecifications(
                RunOptionsSpecifications.Value(specId)
                    .withConfig(a.a(emptyMap(), port, protocol)),
            )
        }
        return resolvedConfig.copy(specs = updated)
    }
}
