/*
 * Picks the mutator that matches a spec file's type and applies it to test or mock run options.
 * Each apply method returns the options it was given, null included, when the type cannot be
 * found, no mutator handles it, or the mutator returns null. Missing options are replaced by a
 * default object only for the mutator call, so null in and a null from the mutator give null out.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

object RunOptionsApplier {
    /**
     * find returns the first mutator whose specType matches, so list order decides ties.
     */
    private val mutators: List<RunOptionsMutator<TestRunOptions, MockRunOptions>> =
        listOf(OpenApiTestRunOptionsMutator, WsdlTestRunOptionsMutator, AsyncApiTestRunOptionsMutator)

    fun applyTestMutators(
        file: File,
        options: TestRunOptions?,
        spec: ProvidedSpec,
        specId: String? = null,
    ): TestRunOptions? {
        // Any exception from requireSpecType is swallowed and treated as an unknown type.
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return options
        val mutator = mutators.find { it.specType == specType } ?: return options
        return mutator.mutate(options ?: TestRunOptions(), spec, specId) ?: options
    }

    fun applyMockMutators(
        file: File,
        options: MockRunOptions?,
        spec: ConsumedSpec,
        specId: String? = null,
    ): MockRunOptions? {
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return options
        val mutator = mutators.find { it.specType == specType } ?: return options
        return mutator.mutate(options ?: MockRunOptions(), spec, specId) ?: options
    }
}
