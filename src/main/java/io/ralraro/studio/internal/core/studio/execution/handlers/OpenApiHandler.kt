/*
 * Turns one execution config into the configs to run for an OpenAPI spec. A provided spec points
 * the config at its base URL and adds its resiliency tests, and a consumed spec points the config
 * at its port. A ConfigValue has its nested test or mock config rebuilt and copied in. Any other
 * config shape is handed to its own use method. When the spec has no base URL or port, only the
 * spec path is appended, through withSpec.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.ResiliencyTestsConfig
import io.ralraro.core.config.OpenAPIMockConfig
import io.ralraro.core.config.OpenAPITestConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

object OpenApiHandler : SpecHandler {
    override val specType: SpecType = SpecType.OPENAPI

    override fun expandProvided(
        config: SpecExecutionConfig,
        spec: ProvidedSpec,
    ): List<SpecExecutionConfig> {
        // With no base URL the resiliency tests are dropped, and appending the path can give two
        // configs when the input is a StringValue.
        val baseUrl = spec.baseUrl ?: return config.withSpec(spec.specification)

        return when (config) {
            is SpecExecutionConfig.ConfigValue -> listOf(withBaseUrl(config, baseUrl, spec.resiliencyTests))
            else -> listOf(config.use(baseUrl, ResiliencyTestsConfig(spec.resiliencyTests)))
        }
    }

    override fun expandConsumed(
        config: SpecExecutionConfig,
        spec: ConsumedSpec,
    ): List<SpecExecutionConfig> {
        // With no port the mock keeps its own setting and only the spec path is merged in.
        val port = spec.port ?: return config.withSpec(spec.specification)
        return when (config) {
            is SpecExecutionConfig.ConfigValue -> listOf(withPort(config, port))
            else -> listOf(config.use(port))
        }
    }

    private fun withBaseUrl(
        config: SpecExecutionConfig.ConfigValue,
        baseUrl: String,
        resiliencyTests: ResiliencyTestSuite,
    ): SpecExecutionConfig {
        val resiliencyTestsConfig = ResiliencyTestsConfig(resiliencyTests)

        val updatedTestConfig = OpenAPITestConfig.updateWithBaseUrl(config.config, baseUrl, resiliencyTestsConfig)
        return config.copy(config = updatedTestConfig)
    }

    private fun withPort(config: SpecExecutionConfig.ConfigValue, port: Int): SpecExecutionConfig {
        val updatedMockConfig = OpenAPIMockConfig.updateWithPort(config.config, port)
        return config.copy(config = updatedMockConfig)
    }

}
