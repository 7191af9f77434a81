/*
 * Contract for handlers by spec type. The resolver matches specType against a file's detected
 * type, then calls one expand method to turn a config into the configs to run.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

sealed interface SpecHandler {
    val specType: SpecType
    fun expandProvided(config: SpecExecutionConfig, spec: ProvidedSpec): List<SpecExecutionConfig>
    fun expandConsumed(config: SpecExecutionConfig, spec: ConsumedSpec): List<SpecExecutionConfig>
}
