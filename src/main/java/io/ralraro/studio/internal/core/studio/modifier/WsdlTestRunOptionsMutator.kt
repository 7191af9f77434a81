/*
 * Writes SOAP connection settings into run options: a provided spec's base URL goes into the test
 * options' wsdl section, and a consumed spec's port goes into the mock options' wsdl section. Both
 * upserts start from an empty config when none exists. They then set the address either on the
 * config itself or on the spec entry with the matching id, appending an entry when none matches.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.config.v3.components.runOptions.WsdlMockConfig
import io.ralraro.core.config.v3.components.runOptions.WsdlRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.WsdlTestConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

internal data object WsdlTestRunOptionsMutator : RunOptionsMutator<TestRunOptions, MockRunOptions> {
    override val specType: SpecType = SpecType.SOAP

    /**
     * A provided spec with no base URL yields null instead of updated options; otherwise only the
     * wsdl section is replaced.
     */
    override fun mutate(runOptions: TestRunOptions, spec: ProvidedSpec, specId: String?): TestRunOptions? {
        val baseUrl = spec.baseUrl ?: return null
        return runOptions.copy(wsdl = upsertTestSpec(runOptions.wsdl, baseUrl, specId))
    }

    /**
     * Mirrors the test path, but it keys on the consumed spec's port and returns null when the
     * port is missing.
     */
    override fun mutate(runOptions: MockRunOptions, spec: ConsumedSpec, specId: String?): MockRunOptions? {
        val port = spec.port ?: return null
        return runOptions.copy(wsdl = upsertMockSpec(runOptions.wsdl, port, specId))
    }

    // Without a spec id the settings go on the config itself; otherwise on the matching spec entry, added if missing.
    private fun upsertTestSpec(config: WsdlTestConfig?, baseUrl: String, specId: String? = null): WsdlTestConfig {
        val current = config ?: WsdlTestConfig()
        // Host and port are cleared so the base URL is the only address left on the config.
        if (specId == null) return current.copy(baseUrl = baseUrl, host = null, port = null)

        val specs = current.specs.orEmpty()
        // Only the first entry with this id is updated; later duplicates stay as they are, and -1
        // sends control to the append branch.
        val index = specs.indexOfFirst { it.spec.id == specId }
        val updated = if (index >= 0) {
            specs.toMutableList().apply {
                val existing = get(index)
                set(index, existing.copy(spec = existing.spec.copy(baseUrl = baseUrl, host = null, port = null)))
            }
        } else {
            specs + WsdlRunOptionsSpecifications(spec = WsdlRunOptionsSpecifications.Value(id = specId, baseUrl = baseUrl))
        }
        return current.copy(specs = updated)
    }

    private fun upsertMockSpec(config: WsdlMockConfig?, port: Int, specId: String? = null): WsdlMockConfig {
        val current = config ?: WsdlMockConfig()
        // The mock side is the inverse: the base URL is cleared and the mock binds to the wildcard
        // host on the given port.
        if (specId == null) return current.copy(baseUrl = null, host = "0.0.0.0", port = port)

        val specs = current.specs.orEmpty()
        val index = specs.indexOfFirst { it.spec.id == specId }
        val updated = if (index >= 0) {
            specs.toMutableList().apply {
                val existing = get(index)
                set(index, existing.copy(spec = existing.spec.copy(baseUrl = null, host = "0.0.0.0", port = port)))
            }
        } else {
            // A new entry carries only the id, host and port.
            specs + WsdlRunOptionsSpecifications(spec = WsdlRunOptionsSpecifications.Value(id = specId, host = "0.0.0.0", port = port))
        }
        return current.copy(specs = updated)
    }
}
