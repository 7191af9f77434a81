/*
 * Contract for per-spec-type mutators: one overload rewrites test options from a provided spec,
 * the other rewrites mock options from a consumed spec, and null means leave the options
 * unchanged.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

internal sealed interface RunOptionsMutator<Test, Mock> {
    val specType: SpecType

    fun mutate(options: Test, spec: ProvidedSpec, specId: String? = null): Test?

    fun mutate(options: Mock, spec: ConsumedSpec, specId: String? = null): Mock?
}
