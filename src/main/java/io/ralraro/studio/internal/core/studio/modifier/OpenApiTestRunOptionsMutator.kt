package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.OpenApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.spec.SpecType

internal data object OpenApiTestRunOptionsMutator : RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType: SpecType = SpecType.OPENAPI

    override fun mutate(options: TestRunOptions, spec: ProvidedSpec, specId: String?): TestRunOptions? {
        // Merges any filter already in the options with the spec's exclusions.
        val filter = TestDataRequest.combinedOpenApiFilter(options.openapi?.filter, spec.exclusions)
        // A spec with no base URL yields null, so the caller keeps the options it had.
        val baseUrl = spec.baseUrl ?: return null

        return options.copy(
            openapi = options.openapi.withTestConfig(
                baseUrl = baseUrl,
                specId = specId,
                filter = filter
            )
        )
    }

    override fun mutate(options: MockRunOptions, spec: ConsumedSpec, specId: String?): MockRunOptions? {
        val port = spec.port ?: return null
        return options.copy(openapi = options.openapi.withMockConfig(port = port, specId = specId))
    }

    private fun OpenApiTestConfig?.withTestConfig(
        baseUrl: String,
        specId: String?,
        filter: String?
    ): OpenApiTestConfig {
        // A missing config is created; the combined filter then replaces the old one on the
        // top-level config, even when only one spec entry is targeted.
        val current = this ?: OpenApiTestConfig(filter = filter)
        val merged = current.copy(filter = filter)

        return when (specId) {
            // Host and port are cleared so that baseUrl is the only endpoint set at top level.
            null -> merged.copy(baseUrl = baseUrl, host = null, port = null)

            else -> {
                val specs = merged.specs.orEmpty()
                // Only the first entry whose spec id matches is updated; later duplicates keep
                // their old values.
                val index = specs.indexOfFirst { it.spec.id == specId }
                val updatedSpecs = when {
                    index >= 0 -> specs.toMutableList().apply {
                        this[index] = this[index].let { specification ->
                            specification.copy(
                                spec = specification.spec.copy(baseUrl = baseUrl, host = null, port = null)
                            )
                        }
                    }
                    else -> specs + OpenApiRunOptionsSpecifications(
                        OpenApiRunOptionsSpecifications.Value(specId, baseUrl)
                    )
                }

                // Every existing entry is kept, in order; only the matched entry changes, or the
                // new one is appended last.
                merged.copy(specs = updatedSpecs)
            }
        }
    }

    private fun OpenApiMockConfig?.withMockConfig(port: Int, specId: String?): OpenApiMockConfig {
        val current = this ?: OpenApiMockConfig()

        return when (specId) {
            null -> current.copy(baseUrl = null, host = "0.0.0.0", port = port)

            else -> {
                val specs = current.specs.orEmpty()
                // As in the test path, the first entry with this spec id wins; with no match a new
                // entry for specId is appended.
                val index = specs.indexOfFirst { it.spec.id == specId }
                val updatedSpecs = when {
                    index >= 0 -> specs.toMutableList().apply {
                        this[index] = this[index].let { specification ->
                            specification.copy(
                                spec = specification.spec.copy(baseUrl = null, host = "0.0.0.0", port = port)
                            )
                        }
                    }
                    else -> specs + OpenApiRunOptionsSpecifications(
                        OpenApiRunOptionsSpecifications.Value(specId, host = "0.0.0.0", port = port)
                    )
                }

                current.copy(specs = updatedSpecs)
            }
        }
    }
}
