/*
 * Turns an AsyncAPI spec from a provided or consumed request into spec execution configs. Provided
 * specs, and consumed specs that lack a port, the in-memory broker flag or a protocol, go through
 * SpecConfigHelper.withSpec. Only a consumed spec with all three yields a single ConfigValue whose
 * config is built from the incoming config, the port and the protocol.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

internal object AsyncApiHandler : SpecHandler {
    override val specType: SpecType = SpecType.ASYNC_API

    override fun expandProvided(
        specExecutionConfig: SpecExecutionConfig,
        providedSpec: ProvidedSpec
    ): List<SpecExecutionConfig> = SpecConfigHelper.withSpec(specExecutionConfig, providedSpec.specification)

    override fun expandConsumed(
        specExecutionConfig: SpecExecutionConfig,
        consumedSpec: ConsumedSpec
    ): List<SpecExecutionConfig> {
        // The elvis return sends a spec with no port down the plain path, which also leaves port
        // non-null for the branch below.
        val port = consumedSpec.port ?: return SpecConfigHelper.withSpec(specExecutionConfig, consumedSpec.specification)
        return when {
            !consumedSpec.asyncInMemoryBroker -> SpecConfigHelper.withSpec(specExecutionConfig, consumedSpec.specification)
            consumedSpec.asyncProtocol == null -> SpecConfigHelper.withSpec(specExecutionConfig, consumedSpec.specification)
            else -> {
                // Only a ConfigValue carries its config forward; any other kind of entry, or a
                // null config, contributes orEmpty's empty value.
                val sourceConfig = (specExecutionConfig as? SpecExecutionConfig.ConfigValue)?.config.orEmpty()
                val materialized = io.ralraro.async.a.c.c.c.a.a(
                    sourceConfig,
                    port,
                    consumedSpec.asyncProtocol,
                )
                // Exactly one entry replaces the input: it keeps the original spec paths, but its
                // type is forced to the AsyncAPI value.
                listOf(
                    SpecExecutionConfig.ConfigValue(
                        specs = specExecutionConfig.specs(),
                        specType = SpecType.ASYNC_API.value,
                        config = materialized,
                    )
                )
            }
        }
    }
}
